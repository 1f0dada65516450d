/*
 * Drives the Audio549881 screen under Robolectric, with ScreenHost binding AudioService as Android
 * would. The player is fetched before the screen opens, so each test holds the same service object
 * across reopened screens. Row jobs are chosen by choose, which hands the screen a bare
 * RoboMenuItem whose group picks the job and whose id names the row. Unlike the other screens'
 * tests, playback here is checked right after idling, without waiting.
 */
package net.mivorio.dev715649.app992346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio549881 through the real manifest, its services bound by ScreenHost as Android would bind them. */
@RunWith(RobolectricTestRunner.class)
public class Audio549881Test {

	private ScreenHost host;
	private ActivityController<Audio549881> controller;
	private Audio549881 screen;
	/**
	 * Kept across open calls, so a screen opened later still talks to this same player.
	 */
	private AudioService player;

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
		player = host.service(AudioService.class);
		open();
	}

	@After
	public void tearDown() {
		host.close();
	}

	private void open() {
		// An explicit launch intent with no extras, so the screen starts with nothing set to
		// autoplay.
		controller = host.start(Audio549881.class, new Intent(host.app, Audio549881.class));
		screen = controller.get();
	}

	private View row(int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.idle();
	}

	/** A context menu entry of a row: its group picks the job, its id is the row. */
	private void choose(int group, int position) {
		// No context menu is built here; the screen gets only the group and id that a real menu
		// entry would carry.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		assertTrue(screen.onContextItemSelected(item));
		host.idle();
	}

	private String text(View parent, int id) {
		TextView view = parent.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private View controls() {
		// The decor view reaches the player controls as well as the list.
		return screen.getWindow().getDecorView();
	}

	/** The track info dialog, once it shows. */
	private View info() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Requiring title_text tells the info dialog apart from the progress dialog shown while
		// the lookup runs.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
				? dialog.getWindow().getDecorView() : null;
	}

	private View awaitInfo(int position) throws Exception {
		choose(6, position);
		// Waits for the info, reads its views, then closes it with the positive button and drops
		// dialog 2.
		assertTrue(host.await(() -> info() != null));
		View view = info();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.idle();
		// Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it on every show.
		screen.removeDialog(2);
		return view;
	}

	private String shared() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private SharedPreferences prefs() {
		// The screen keeps its modes in preferences named for AudioActivity, not for itself.
		return host.app.getSharedPreferences("net.mivorio.dev715649.app992346.AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void opensAsALauncherEntryWithItsTracksAndPlaysATappedRow() {
		assertTrue(host.launcherEntries().contains(Audio549881.class.getName()));
		assertEquals(screen.getString(R.string.Audio549881_activity_title), screen.getTitle().toString());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone F", text(row(1), R.id.row_title));
		assertEquals("A looping tone from the local station.", text(row(2), R.id.row_description));
		assertEquals(screen.getString(R.string.no_track), text(controls(), R.id.track_title));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());

		row(1).performClick();
		host.idle();
		// No wait is needed, since idling the looper starts playback here.
		assertTrue(player.isPlaying());
		assertEquals("Tone F", player.getCurrentItem().title);
		assertEquals(player.getNowPlayingText(), text(controls(), R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void transportButtonsAndTheSeekBarDriveThePlayer() {
		click(R.id.play);
		assertTrue(player.isPlaying());
		// Play with nothing chosen starts the first row, Tone D.
		assertEquals("Tone D", player.getCurrentItem().title);
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(player.isPlaying());
		click(R.id.next);
		assertEquals("Tone F", player.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone D", player.getCurrentItem().title);

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
		host.idle();
		assertEquals(600, player.getCurrentPosition());
		// Seeking to 600 updates both the player and the current-time label, formatted by
		// TimeFormat.
		assertEquals(TimeFormat.format(600), text(controls(), R.id.time_current));

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
		host.idle();
		assertTrue(player.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(screen.getString(R.string.no_track), text(controls(), R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatCycleAndAreKept() {
		String[] repeats = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
		int[] messages = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		// Each click advances the repeat cycle one step, and the preference, the player and the
		// toast all move together.
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(repeats[i], prefs().getString("REPEAT_MODE", null));
			assertEquals(repeats[i], player.getRepeatMode().name());
			assertEquals(screen.getString(messages[i]), ShadowToast.getTextOfLatestToast());
		}
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlayOrder.SHUFFLE, player.getPlaylist().playOrder);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

		// A screen opened later reads the kept mode, so its button turns shuffle off.
		controller.pause().stop().destroy();
		open();
		// The reopened screen reads shuffle as on, so one click turns it off again.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlayOrder.SEQUENTIAL, player.getPlaylist().playOrder);
	}

	@Test
	public void trackInfoShowsTagsOrStationStatusAndOnFailureTheTitleAlone() throws Exception {
		host.describeTags("audio/tone_d4.wav", "D", "Tone Band", "Scales", "2024");
		View info = awaitInfo(0);
		assertEquals("Tone D", text(info, R.id.title_text));
		assertEquals("Tone Band", text(info, R.id.artist_text));
		assertEquals("Scales", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("A one-second D tone.", text(info, R.id.description_text));

		// Unreadable tags: the dialog still opens, with the title and description only.
		AssetFileDescriptor fd = host.app.getAssets().openFd("audio/tone_f4.wav");
		// Unlike Audio549866, a failed tag read still opens the dialog, with only the row's title
		// and description in it.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
				fd.getLength()), new IllegalArgumentException("unreadable"));
		fd.close();
		info = awaitInfo(1);
		assertEquals("Tone F", text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		assertEquals("A one-second F tone.", text(info, R.id.description_text));

		host.startServer();
		info = awaitInfo(2);
		// The station title is split with the platform line separator rather than a fixed newline.
		String eol = System.getProperty("line.separator");
		assertEquals("Live tone station" + eol + eol + "Stand-in station - Looping tone", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online) + eol));
		assertNull(text(info, R.id.year_text));

		// Recreated with an asset's lookup pending while a background load still holds the list back.
		host.app.getSharedPreferences("net.mivorio.dev715649.app992346.Audio549881.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		Bundle state = new Bundle();
		state.putParcelable("GettingTrackInfo", player.getPlaylist().getItem(0));
		screen = Robolectric.buildActivity(Audio549881.class, new Intent(host.app, Audio549881.class)).setup(state).get();
		// Showing dialog 3 resumes the pending lookup, which ends in the info dialog for Tone D.
		screen.showDialog(3);
		assertTrue(host.await(() -> info() != null));
		assertEquals("Tone D", text(info(), R.id.title_text));
	}

	@Test
	public void setAsRingtoneNotificationOrAlarmReachesSetRingtoneService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only storage permission is granted, and a default URI for each type shows that the
		// service ran.
		shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++) {
			choose(group, 1);
			assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]) != null);
		}
		// A live stream cannot be one.
		choose(3, 2);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheNowPlayingTextOrTheRowsOwn() {
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), shared());

		row(0).performClick();
		host.idle();
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
		// A local asset's share text is just the now-playing text, with no address added.
		assertEquals(screen.getString(R.string.listening_to, player.getNowPlayingText()), shared());

		choose(4, 2);
		// Group 4 on the station row shares its name and live URL, without anything playing.
		assertEquals(screen.getString(R.string.listening_to, "Live tone station " + ScreenHost.LIVE_URL), shared());
	}
}
