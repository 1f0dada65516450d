/*
 * Drives the Audio549883 screen under Robolectric: ScreenHost starts it and provides AudioService,
 * and each test goes through rows, transport buttons, options and context menu entries.
 * contextItem fills a RowMenu through the row's view holder, much as a long press would, and then
 * picks the entry of a group. infoDialog waits past the progress dialog to the info dialog. The
 * ringtone test also uses the system settings grant, the storage permission and the service's
 * local broadcasts. One test replaces the shared server with its own on the same port, so that
 * port must be free.
 */
package net.mivorio.dev715649.app992346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio549883 screen's jobs, through the real manifest with the host's part done by ScreenHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio549883Test {

	/** The row context menu the screen fills, as a plain menu. */
	static class RowMenu extends RoboMenu implements ContextMenu {
		/**
		 * The header setters do nothing and return the menu, so the screen can call them on this
		 * plain menu.
		 */
		public ContextMenu setHeaderTitle(int titleRes) { return this; }
		public ContextMenu setHeaderTitle(CharSequence title) { return this; }
		public ContextMenu setHeaderIcon(int iconRes) { return this; }
		public ContextMenu setHeaderIcon(Drawable icon) { return this; }
		public ContextMenu setHeaderView(View view) { return this; }
		public void clearHeader() { }
	}

	private ScreenHost host;
	private ActivityController<Audio549883> controller;
	private Audio549883 screen;

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
		open();
	}

	@After
	public void tearDown() {
		// The activity is destroyed before the host closes, so the screen lets go of the player
		// first.
		controller.pause().stop().destroy();
		host.close();
	}

	private void open() {
		controller = host.start(Audio549883.class, null);
		screen = controller.get();
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	private View row(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private static String text(View parent, int id) {
		// No visibility check here; tests that care about hidden fields read the visibility
		// themselves.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.idle();
	}

	private void option(int id) {
		// Calls the screen's handler directly with a bare item, so no real options menu is
		// involved.
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.idle();
	}

	/** Picks a row's context menu item of the given group, as a long press and a tap would. */
	private void contextItem(int index, int group) {
		RowMenu menu = new RowMenu();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		((View.OnCreateContextMenuListener) list.findViewHolderForAdapterPosition(index)).onCreateContextMenu(menu, row(index), null);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				host.idle();
				return;
			}
		}
		throw new AssertionError("no menu group " + group + " for row " + index);
	}

	private String sharedText() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The track info dialog once it shows (not the progress dialog before it). */
	private View infoDialog() throws InterruptedException {
		// Needs title_text as well as a showing dialog, since the progress dialog shows first.
		assertTrue(host.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
		}));
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** The user's answer on the system's "modify system settings" screen. */
	private void writeSettings(int mode) {
		AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// Sets the app-op that the screen checks for write-settings access, as the system screen's
		// answer would.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	private static HttpServer onPort(int port) throws Exception {
		// A port still held, as by a server just stopped, gets fifty retries 200 ms apart (about
		// ten seconds) before the IOException is rethrown.
		for (int attempt = 0; ; attempt++) {
			try {
				return HttpServer.create(new InetSocketAddress(port), 0);
			} catch (IOException e) {
				if (attempt == 50) throw e;
				Thread.sleep(200);
			}
		}
	}

	@Test
	public void opensWithItsTracksAsALauncherEntry() {
		assertTrue(host.launcherEntries().contains(Audio549883.class.getName()));
		assertEquals("Tones and a live station", screen.getTitle().toString());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone D", text(row(0), R.id.row_title));
		assertEquals("A one-second E tone.", text(row(1), R.id.row_description));
		assertEquals("Live tone station", text(row(2), R.id.row_title));
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// The connected player holds this screen's list; with no expandable entry there is no refresh action.
		assertEquals(3, player().getPlaylist().size());
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		// With no expandable entry, the options menu has share but no refresh item.
		assertNull(menu.findItem(R.id.refresh));
		assertNotNull(menu.findItem(R.id.share));
	}

	@Test
	public void tappingARowPlaysItAndTheTransportDrivesThePlayer() {
		row(1).performClick();
		host.idle();
		AudioService service = player();
		assertTrue(service.isPlaying());
		// Items are matched by asset file name, since this screen's player stores uri without a
		// folder.
		assertEquals("tone_e5.wav", service.getCurrentItem().uri);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(service.getNowPlayingText(), text(screen.getWindow().getDecorView(), R.id.track_title));
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		// The seek bar's maximum equals the track's duration, so progress maps to milliseconds.
		assertEquals(service.getDuration(), bar.getMax());

		click(R.id.next);
		// Next moves from row 1 to the station at index 2, and prev returns to 1.
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("tone_e5.wav", service.getCurrentItem().uri);

		// A drag on the seek bar seeks the player.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
		host.idle();
		// The listener is called with fromUser true, as a drag would call it, and the player then
		// seeks to 600.
		assertEquals(600, service.getCurrentPosition());

		option(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void theLaunchTrackPlaysOnceAndARotationLeavesPlaybackAlone() {
		controller.pause().stop().destroy();
		// AutoPlayTrack 1 starts row 1 on launch.
		controller = host.start(Audio549883.class, new Intent(host.app, Audio549883.class).putExtra("AutoPlayTrack", 1));
		screen = controller.get();
		AudioService service = player();
		assertEquals("tone_e5.wav", service.getCurrentItem().uri);
		click(R.id.next);
		controller.recreate();
		screen = controller.get();
		host.idle();
		// After recreation the index is still 2 and playback goes on, so the extra is not applied
		// again on the rebuilt activity.
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffleAndRepeatCycleAndPersist() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlayOrder.SHUFFLE, player().getPlayOrder());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlayOrder.SEQUENTIAL, player().getPlayOrder());

		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		// Three clicks go from off through one track and all tracks back to off, each with its own
		// toast.
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], player().getRepeatMode());
		}
		// One more repeat click leaves ONE_TRACK, and a shuffle click leaves SHUFFLE; these are
		// the modes to be saved.
		click(R.id.indicator_repeat);
		click(R.id.indicator_shuffle);

		// A new start (and a new player) takes the saved modes, and the menu checks them.
		controller.pause().stop().destroy();
		// The host is closed and rebuilt so the next start gets a new player, which must take its
		// modes from the saved preferences.
		host.close();
		host = new ScreenHost();
		open();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		assertEquals(Playlist.PlayOrder.SHUFFLE, player().getPlayOrder());
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu is what checks the saved modes in the menu, so it runs after
		// onCreateOptionsMenu.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void trackInfoOfATaggedAndAnUntaggedAssetAndOfTheLiveStation() throws Exception {
		host.describeTags("audio/tone_d5.wav", "D tag", "Tone maker", "Tones", "2024");
		contextItem(0, 6);
		View info = infoDialog();
		// Tags take precedence over the row's title when present.
		assertEquals("D tag", text(info, R.id.title_text));
		assertEquals("Tone maker", text(info, R.id.artist_text));
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals("A one-second D tone.", text(info, R.id.description_text));
		// Asset info hides the station status field.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		// Robolectric prepares a managed dialog only when it creates it (Android prepares it on every show).
		screen.removeDialog(2);

		// An untagged asset shows its row's title.
		contextItem(1, 6);
		// With no tags, the dialog falls back to the row's title.
		assertEquals("Tone E", text(infoDialog(), R.id.title_text));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		screen.removeDialog(2);

		host.startServer();
		contextItem(2, 6);
		info = infoDialog();
		String separator = System.getProperty("line.separator");
		assertEquals("Live tone station" + separator + separator + "Stand-in station - Looping tone", text(info, R.id.title_text));
		// The station status starts with the online text and a listener count line.
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Online" + separator + "Listeners: "));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void aLiveStationWithoutStatusShowsItsTitleAndIsNotAskedAgain() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		// This server takes the port that ScreenHost's station would use and answers every request
		// with 404 and no body, counting the requests.
		HttpServer station = onPort(ScreenHost.PORT);
		station.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		station.start();
		try {
			contextItem(2, 6);
			View info = infoDialog();
			assertEquals("Live tone station", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			// A failed status leaves only the station name and hides the status field, after
			// exactly one request.
			assertEquals(1, asked.get());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.idle();

			contextItem(2, 6);
			assertEquals("Live tone station", text(infoDialog(), R.id.title_text));
			// The second lookup makes no new request, so the missing status is remembered for the
			// station.
			assertEquals(1, asked.get());
		} finally {
			station.stop(0);
		}
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmReachTheRingtoneService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Collects the service's RINGTONE_SET and ERROR broadcasts, counting every answer the
		// service sends.
		List<Intent> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter);

		// First the system settings grant, then the storage permission, each resuming the request.
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextItem(0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Once allowed, the settings result resumes the request, which next asks for storage
		// permission with request code 1.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is fed back by hand, and idling lets the resumed request reach the service.
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
			new int[] {PackageManager.PERMISSION_GRANTED});
		host.idle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// Granted already: notification and alarm go straight to the service (the alarm group is type 4).
		contextItem(1, 2);
		contextItem(1, 3);
		// Three answers (ringtone, notification, alarm), all successes.
		assertEquals(3, answers.size());
		for (Intent answer : answers)
			assertEquals(SetRingtoneService.RINGTONE_SET, answer.getAction());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		// A live stream is refused.
		contextItem(2, 1);
		assertEquals("Unable to set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());
		// The refusal is a toast only, so no broadcast is added.
		assertEquals(3, answers.size());
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		option(R.id.share);
		// With nothing playing, the text names the app.
		assertEquals("Listening to Mivorio Audio", sharedText());
		contextItem(2, 4);
		// The station row's share names it and adds its live address.
		assertEquals("Listening to Live tone station http://localhost:8765/live", sharedText());

		row(1).performClick();
		host.idle();
		option(R.id.share);
		// After a local row plays, the text is the player's now-playing text, with no address
		// added.
		assertEquals("Listening to " + player().getNowPlayingText(), sharedText());
	}
}
