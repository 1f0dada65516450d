/*
 * Checks the ringtone service end to end on the test thread: each request should answer with
 * exactly one local broadcast, RINGTONE_SET or ERROR, and on success leave a media-store row that
 * is the default tone of the requested type. setUp builds the service and records the action of
 * every answer in arrival order. set hands one request straight to onHandleIntent and then idles
 * the main looper, so answers holds that request's broadcasts before the test reads it.
 */
package net.mivorio.dev715649.app992346;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private SetRingtoneService service;
	private final List<String> answers = new ArrayList<>();

	@Before
	public void setUp() {
		// One service instance per test; its onHandleIntent is called directly rather than through
		// a worker thread, so requests run one after another.
		this.service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// Both answer actions share one filter, so answers keeps their relative order across
		// several requests.
		LocalBroadcastManager.getInstance(this.service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SetRingtoneServiceTest.this.answers.add(intent.getAction());
			}
		}, filter);
	}

	private void set(AudioItem item, int type) {
		Intent intent = new Intent(this.service, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio");
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		this.service.onHandleIntent(intent);
		// Local broadcasts are dispatched through the main looper, so without this idle answers
		// would still be empty when the assertions run.
		ShadowLooper.idleMainLooper();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read returns -1 so the whole stream is compared; an empty stream gives an
		// empty array.
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	@Test
	public void anAssetBecomesTheDefaultRingtone() throws IOException {
		set(new AudioItem("tone_c4.wav", "Tone C", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
		assertEquals(SetRingtoneService.RINGTONE_SET, this.answers.get(0));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(this.service, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(ringtone);
		// The new row is expected to carry the item's title, sit under the ringtones directory and
		// have IS_RINGTONE set to 1.
		try (Cursor c = this.service.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.TITLE,
				MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Tone C", c.getString(0));
			assertTrue(c.getString(1).startsWith(Environment.DIRECTORY_RINGTONES));
			assertEquals(1, c.getInt(2));
		}
		try (InputStream copy = this.service.getContentResolver().openInputStream(ringtone);
				InputStream asset = this.service.getAssets().open("audio/tone_c4.wav")) {
			// Byte-for-byte equality shows the stored copy is the asset unchanged.
			assertArrayEquals(readAll(asset), readAll(copy));
		}
	}

	@Test
	public void aRemoteFileIsFetchedAndBecomesTheDefaultRingtone() throws IOException {
		// Port 0 lets the system pick a free port, so this server cannot clash with
		// ScreenHost.PORT; the item URL is built from the port actually bound.
		HttpServer server = StubServer.start(0, ScreenHost.WWW);
		try {
			set(new AudioItem("http://localhost:" + server.getAddress().getPort() + "/files/tone_a3.wav", "Remote tone", "",
					AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_RINGTONE);
		} finally {
			// Stopping here is safe for the test because set ran the request synchronously, so the
			// download has already finished.
			server.stop(0);
		}
		assertEquals(SetRingtoneService.RINGTONE_SET, this.answers.get(0));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(this.service, RingtoneManager.TYPE_RINGTONE);
		try (InputStream copy = this.service.getContentResolver().openInputStream(ringtone)) {
			assertArrayEquals(Files.readAllBytes(ScreenHost.WWW.resolve("files/tone_a3.wav")), readAll(copy));
		}
	}

	@Test
	public void aLiveStreamOrAMissingFileIsAnError() {
		set(new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_ALARM);
		set(new AudioItem("/no/such/tone.wav", "Gone", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_NOTIFICATION);
		// Exactly two answers, both ERROR, means a STREAM item and a REMOTE item whose path names
		// no file each fail once and neither also reports RINGTONE_SET.
		assertEquals(2, this.answers.size());
		assertEquals(SetRingtoneService.ERROR, this.answers.get(0));
		assertEquals(SetRingtoneService.ERROR, this.answers.get(1));
	}
}
