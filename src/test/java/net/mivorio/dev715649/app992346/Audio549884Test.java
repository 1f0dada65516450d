/*
 * Drives the Audio549884 screen under Robolectric, with ScreenHost serving the playlist and
 * tracks, handing out started services and idling queued work. open() starts the server, launches
 * the screen and waits until the list holds seven rows. The helpers then click views, menu items
 * or context entries and idle the host so the resulting service calls settle before the assertions
 * run. Player state is read back through the AudioService the host returns. tearDown closes the
 * host and clears the playlist manager's current playlist, so the next test does not start with a
 * playlist left over from this one.
 */
package net.mivorio.dev715649.app992346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

/** Audio549884's jobs through the screen, with ScreenHost doing the host's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio549884Test {
	private ScreenHost host;
	/**
	 * The controller is kept so that tests can pause, stop, destroy or recreate the same screen
	 * and then read the new instance back.
	 */
	private ActivityController<Audio549884> controller;
	private Audio549884 screen;

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
	}

	@After
	public void tearDown() {
		host.close();
		// This is a class-level call, so the playlist set by one test would otherwise still be
		// there for the next one.
		Audio549884_PlaylistManager.setCurrentPlaylist(null);
	}

	private void open() throws Exception {
		host.startServer();
		controller = host.start(Audio549884.class, null);
		screen = controller.get();
		// Seven is the row count of the served playlist once it is expanded; assertTrue turns a
		// false result from await into a test failure.
		assertTrue(host.await(() -> rows() == 7));
	}

	private int rows() {
		// The adapter stays null until the playlist has loaded, so rows() reports 0 until then.
		RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		return adapter == null ? 0 : adapter.getItemCount();
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// Idling after the click lets work posted by the click, such as service calls and view
		// updates, run before the test checks state.
		host.idle();
	}

	private void menu(int id) {
		// clickMenuItem returns false when the screen does not handle the item, which fails the
		// test at this point.
		assertTrue(shadowOf(screen).clickMenuItem(id));
		host.idle();
	}

	/** A context menu entry as onCreateItemContextMenu adds it: group = action, id = row. */
	private void contextItem(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.idle();
	}

	private String text(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		// Returns null for a hidden field, so tests can assert that a field is absent, for example
		// the stream status of a local file.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private boolean infoShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog only counts once it is an AlertDialog that is showing, so other dialogs and
		// dismissed ones read as false.
		return dialog instanceof AlertDialog && dialog.isShowing();
	}

	@Test
	public void opensWithItsTracksAndATappedRowPlays() throws Exception {
		open();
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Measuring and laying out the list makes it bind view holders; without this,
		// findViewHolderForAdapterPosition would find no holder.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		View row = list.findViewHolderForAdapterPosition(1).itemView;
		assertEquals("Tone E", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		row.performClick();
		host.idle();
		assertEquals("tone_e4.wav", player().getCurrentItem().uri);
		assertTrue(player().isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Tone E", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void transportButtonsAndSeekBar() throws Exception {
		open();
		// Row 0 is tone_c4, so next moves to tone_e4 and prev comes back to tone_c4.
		screen.onItemClick(0);
		host.idle();
		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, player().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, player().getState());
		click(R.id.next);
		assertEquals("tone_e4.wav", player().getCurrentItem().uri);
		click(R.id.prev);
		assertEquals("tone_c4.wav", player().getCurrentItem().uri);

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(player().getDuration(), seekBar.getMax());
		// Passing fromUser as true mimics a drag, which is why the player seeks to 700.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
		host.idle();
		assertEquals(700, player().getCurrentPosition());

		// Stop is an options-menu entry rather than a button, so it goes through menu().
		menu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, player().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatCycleAndPersist() throws Exception {
		open();
		screen.onItemClick(0);
		host.idle();
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlayOrder.SHUFFLE, player().getPlayOrder());
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, which the click after
		// recreation checks.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

		// A new screen reads both modes back.
		controller.pause().stop().destroy();
		controller = host.start(Audio549884.class, null);
		screen = controller.get();
		host.await(() -> rows() == 7);
		// Invalidating the menu makes it rebuild, so the checked items reflect the modes the new
		// screen read back.
		screen.invalidateOptionsMenu();
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlayOrder.SEQUENTIAL, player().getPlayOrder());
	}

	@Test
	public void trackInfoOfATaggedAssetSurvivesRecreation() throws Exception {
		// The tags are registered before the screen opens, so the info lookup for tone_c4 finds
		// them.
		host.describeTags("audio/tone_c4.wav", "C", "Tone Band", "Scales", "2024");
		open();
		// Group 6 asks for track info, and row 0 is the tagged tone_c4 asset.
		contextItem(6, 0);
		assertTrue(host.await(this::infoShown));
		assertEquals("Tone C", text(R.id.title_text));
		assertEquals("Tone Band", text(R.id.artist_text));
		assertEquals("Scales", text(R.id.album_text));
		// A local asset has no stream status, so that field is hidden.
		assertNull(text(R.id.shoutcast_text));

		controller.recreate();
		screen = controller.get();
		host.idle();
		// Android reopens a managed dialog after recreation; Robolectric's showDialog keeps none, so the test does.
		assertTrue(screen.showingTrackInfo);
		screen.showDialog(2);
		assertTrue(infoShown());
		assertEquals("Tone Band", text(R.id.artist_text));
		assertEquals("2024", text(R.id.year_text));
		assertEquals("A short C tone.", text(R.id.description_text));

		// Tags that cannot be read: the lookup ends without an info dialog.
		ShadowDialog.getLatestDialog().cancel();
		// The exception is keyed on this asset's descriptor, offset and length, so only reads of
		// tone_e4 fail.
		AssetFileDescriptor fd = host.app.getAssets().openFd("audio/tone_e4.wav");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
				new IllegalArgumentException("unreadable"));
		contextItem(6, 1);
		// A null infoTask means the lookup has ended; the flags checked next show that it left no
		// dialog pending.
		assertTrue(host.await(() -> screen.infoTask == null));
		assertFalse(screen.showingTrackInfo);
		assertNull(screen.pendingTrackItem);
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
		open();
		// Row 4 is the live stream, whose info includes a station status.
		contextItem(6, 4);
		assertTrue(host.await(this::infoShown));
		assertTrue(text(R.id.title_text).startsWith("Live tone station"));
		assertTrue(text(R.id.title_text).endsWith("Stand-in station - Looping tone"));
		String status = text(R.id.shoutcast_text);
		// Passing status as the message shows the actual text when the check fails.
		assertTrue(status, status.startsWith("Online") && status.contains("kbit/s"));
	}

	@Test
	public void setAsRingtoneChangesTheDefaultAndRefusesWhatItCannotSet() throws Exception {
		// No playlist yet: the manager has not answered.
		controller = Robolectric.buildActivity(Audio549884.class).setup();
		screen = controller.get();
		// Only the main looper is idled here, because no server or host is involved yet.
		ShadowLooper.idleMainLooper();
		click(R.id.next);
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		// Clearing the services that the first screen started keeps them apart from the run that
		// follows.
		shadowOf(host.app).clearStartedServices();

		open();
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextItem(1, 0);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// Group 3 with row 4 asks to set the live stream as the alarm sound, which the screen
		// refuses with a toast.
		contextItem(3, 4);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// With storage unmounted, the notification request for row 1 is refused and the default
		// stays unset.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		contextItem(2, 1);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void shareSendsTheNowPlayingText() throws Exception {
		open();
		// Row 3 is the remote tone served from BASE_URL under files/.
		screen.onItemClick(3);
		host.idle();
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Remote tone " + ScreenHost.BASE_URL + "files/tone_a3.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThePlaylistAgainAndTheListUpdates() throws Exception {
		// The web root is copied into a temporary directory, so appending to the playlist leaves
		// the shared test data untouched.
		Path root = Files.createTempDirectory("www");
		try (Stream<Path> files = Files.walk(ScreenHost.WWW)) {
			// Casting the stream's iterator to Iterable lets a for-each walk it; directories are
			// skipped, and createDirectories builds each file's parent first.
			for (Path file : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(file))
					Files.copy(file, Files.createDirectories(root.resolve(ScreenHost.WWW.relativize(file)).getParent())
							.resolve(file.getFileName()));
		}
		host.startServer(root);
		open();
		// Appending one EXTINF entry grows the expanded playlist from 7 to 8 rows.
		Files.write(root.resolve("playlists/more_tones.m3u"), "#EXTINF:1,Remote tone C\nhttp://localhost:8765/files/tone_b3.wav\n"
				.getBytes(), StandardOpenOption.APPEND);
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		// The refresh item shows an action view while loading runs and drops it once the list has
		// updated.
		assertNotNull(refresh.getActionView());
		assertTrue(host.await(() -> rows() == 8));
		assertNull(refresh.getActionView());
	}
}
