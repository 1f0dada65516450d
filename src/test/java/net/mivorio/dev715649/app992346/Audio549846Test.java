/*
 * Drives the Audio549846 screen under Robolectric: ScreenHost starts it, and each test reads its
 * rows, taps or long-presses them, and checks what AudioService, the dialogs and the toasts show
 * afterwards. The helper trackInfo turns a row position into the shown info dialog, and the helper
 * text turns a field of that dialog into a string, or null when the field is hidden. Every test
 * relies on setUp having set host, controller and screen, and on tearDown closing the host
 * afterwards.
 */
package net.mivorio.dev715649.app992346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio549846 screen through the real manifest, with ScreenHost doing the host's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio549846Test {

	/**
	 * Made fresh for each test in setUp and closed in tearDown, so no test sees another's host.
	 */
	private ScreenHost host;
	private ActivityController<Audio549846> controller;
	private Audio549846 screen;

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
		controller = host.start(Audio549846.class, null);
		screen = controller.get();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * getChildAt indexes the laid-out children, so position equals the adapter position only while
	 * the list sits unscrolled; the tests read all three rows this way.
	 */
	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return list.getChildAt(position);
	}

	/** Builds the row's context menu as a long press does, picks its track info and waits for the answer. */
	private Dialog trackInfo(int position) throws InterruptedException {
		// Item 0 is taken as the track info entry, so the order in which the screen fills the row
		// menu matters here.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		screen.onContextItemSelected(menu.getItem(0));
		// The lookup ends either in the info dialog or, on failure, in a toast. Waiting on either
		// one keeps the failure test from timing out, and in that case its caller ignores the
		// dialog returned.
		assertTrue(host.await(() -> screen.trackInfoShown || ShadowToast.shownToastCount() > 0));
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Hidden fields read as null, which is how the tests tell a missing tag from a shown one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void opensWithItsTracksAsALauncherEntry() {
		assertEquals("Tones and a station", screen.getTitle().toString());
		assertTrue(host.launcherEntries().contains(Audio549846.class.getName()));
		String[] titles = {"Tone F", "Tone G", "Live tone station"};
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		assertEquals("A one-second G tone.", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void tappedRowPlays() throws InterruptedException {
		row(1).performClick();
		AudioService player = host.service(AudioService.class);
		// Playback starts asynchronously, hence the wait before reading the current item; the
		// playlist id is expected to be the screen's class name.
		assertTrue(host.await(player::isPlaying));
		assertEquals("Tone G", player.getCurrentItem().title);
		assertEquals(Audio549846.class.getName(), player.getPlaylist().id);
	}

	@Test
	public void trackInfoShowsTagsAcrossRotationTitleAloneAndStreamStatus() throws Exception {
		// Tags are registered for the first row's asset before its info is asked for, so the
		// dialog can show them.
		host.describeTags("audio/tone_f5.wav", "F", "The Tuners", "Scales", "2021");
		Dialog dialog = trackInfo(0);
		assertTrue(dialog.isShowing());
		assertEquals("Tone F", text(dialog, R.id.title_text));
		assertEquals("The Tuners", text(dialog, R.id.artist_text));
		assertEquals("Scales", text(dialog, R.id.album_text));
		assertEquals("2021", text(dialog, R.id.year_text));
		assertEquals("A one-second F tone.", text(dialog, R.id.description_text));
		// Rotated with the info open: Android brings dialog 2 back with the same texts.
		controller.recreate();
		screen = controller.get();
		// The test reopens dialog 2 itself on the recreated screen, and idles so the dialog is
		// filled before its fields are read.
		screen.showDialog(2);
		host.idle();
		dialog = shadowOf(screen).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals("Tone F", text(dialog, R.id.title_text));
		assertEquals("The Tuners", text(dialog, R.id.artist_text));
		assertEquals("Scales", text(dialog, R.id.album_text));
		assertEquals("2021", text(dialog, R.id.year_text));
		// Cancelling must clear trackInfoShown, or the next trackInfo wait would pass at once on
		// the stale flag.
		dialog.cancel();
		host.idle();
		assertFalse(screen.trackInfoShown);

		// No tags: title and description alone, nothing left from the track before.
		dialog = trackInfo(1);
		assertEquals("Tone G", text(dialog, R.id.title_text));
		// Null means the previous track's artist and year were hidden rather than carried over
		// into this dialog.
		assertEquals(null, text(dialog, R.id.artist_text));
		assertEquals(null, text(dialog, R.id.year_text));
		assertEquals("A one-second G tone.", text(dialog, R.id.description_text));
		dialog.cancel();

		// A live stream: its status page from the station.
		host.startServer();
		dialog = trackInfo(2);
		// The row's title and status only start with the expected text, as the rest comes from the
		// station served by startServer.
		assertTrue(text(dialog, R.id.title_text).startsWith("Live tone station"));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals(null, text(dialog, R.id.artist_text));
	}

	@Test
	public void unreadableTrackTellsInfoCouldNotBeHad() throws Exception {
		AssetFileDescriptor fd = host.app.getAssets().openFd("audio/tone_g5.wav");
		// The exception is keyed by the asset's descriptor, offset and length, so it fires only
		// when the screen reads exactly this asset.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
				fd.getLength()), new IllegalArgumentException("unreadable"));
		fd.close();
		trackInfo(1);
		// After the failure the flag stays false and the failure text arrives as a toast.
		assertFalse(screen.trackInfoShown);
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
