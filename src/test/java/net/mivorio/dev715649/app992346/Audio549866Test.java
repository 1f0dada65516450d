/*
 * Drives the Audio549866 screen under Robolectric against the local server that ScreenHost starts,
 * which supplies the live station and the remote playlist expanded into the list. open waits until
 * all five rows are loaded and laid out, and the helpers row, contextItem, click and playRow all
 * assume that. The tall-screen qualifier gives the list room to lay out the later rows that
 * findViewHolderForAdapterPosition reads. Tests cover transport controls, shuffle and repeat kept
 * in shared preferences, track info, the ringtone service, sharing and refresh. Each test ends by
 * destroying the activity before closing the host.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Audio549866 through the real manifest, with ScreenHost doing the host's part. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class Audio549866Test {
    /**
     * Adapter order after loading: two local assets, the station, then the two entries expanded
     * from the remote playlist.
     */
    private static final String[] TITLES = {"Tone A", "Tone C", "Live tone station", "Remote tone A", "Remote tone B"};

    private ScreenHost host;
    private ActivityController<Audio549866> controller;
    private Audio549866 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        // The server must run before the screen opens, or the station and remote entries could not
        // be filled in.
        host.startServer();
        screen = open();
    }

    @After
    public void tearDown() {
        // The activity is taken through pause, stop and destroy before the host closes, so the
        // screen lets go of its player first.
        controller.pause().stop().destroy();
        host.close();
    }

    /** Starts the screen and waits for its list: the two assets, the station and the expanded remote playlist. */
    private Audio549866 open() throws Exception {
        controller = host.start(Audio549866.class, null);
        Audio549866 activity = controller.get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Both the item count and a bound first holder are awaited, since the adapter can hold all
        // items before any row is laid out.
        assertTrue(host.await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == TITLES.length
                && recycler.findViewHolderForAdapterPosition(0) != null));
        return activity;
    }

    private View row(int position) {
        // Throws a NullPointerException if the row is not laid out, which open's wait and the tall
        // screen guard against.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.idle();
    }

    /** Builds the row's context menu as the screen does and selects the entry of the group. */
    private void contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertEquals(position, item.getItemId());
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no context entry " + group);
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void playRow(int position) throws Exception {
        row(position).performClick();
        // The wait is needed because playback starts asynchronously after the tap.
        assertTrue(host.await(() -> player().isPlaying()));
    }

    @Test
    public void opensWithItsTracksAndPlaysATappedRow() throws Exception {
        assertTrue(host.launcherEntries().contains(Audio549866.class.getName()));
        assertEquals("Tone mix", screen.getTitle().toString());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < TITLES.length; i++)
            assertEquals(TITLES[i], adapter.getItem(i).title);
        assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        // Before anything plays, the bar shows the no-track text and the seek bar stays disabled.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());

        playRow(1);
        assertEquals("Tone C", player().getCurrentItem().title);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Once playing, the play button hides, pause shows, and the title area mirrors the
        // service's now-playing text.
        assertEquals(player().getNowPlayingText(), text(R.id.track_title));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void transportButtonsAndSeekBarDriveThePlayer() throws Exception {
        click(R.id.play);
        assertTrue(host.await(() -> player().isPlaying()));
        assertEquals("Tone A", player().getCurrentItem().title);
        click(R.id.next);
        // Next and prev each wait for both playing and the expected title, since the switch is
        // asynchronous.
        assertTrue(host.await(() -> player().isPlaying() && "Tone C".equals(player().getCurrentItem().title)));
        click(R.id.prev);
        assertTrue(host.await(() -> player().isPlaying() && "Tone A".equals(player().getCurrentItem().title)));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; the player
        // is then expected at position 400.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        host.idle();
        assertEquals(400, player().getCurrentPosition());

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stop is reached through the options menu, and it resets the title to the no-track text.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.idle();
        assertTrue(player().isStopped());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatCycleAndPersist() throws Exception {
        // The modes are stored under this preferences name rather than one named after the screen.
        SharedPreferences prefs = screen.getSharedPreferences("net.mivorio.dev715649.app992346.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // Starting from off, each click advances one step through the repeat cycle; four clicks
        // end on ONE_TRACK, so the latest toast is the current-song text.
        String[] cycle = {"ONE_TRACK", "ALL_TRACKS", "OFF", "ONE_TRACK"};
        for (String mode : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(mode, prefs.getString("REPEAT_MODE", null));
        }
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        // A new start loads the saved playlist and puts the stored modes on it.
        controller.pause().stop().destroy();
        host.idle();
        screen = open();
        // The stored modes only show on the player once a row plays and the saved playlist is
        // loaded.
        playRow(0);
        assertEquals(Playlist.PlayOrder.SHUFFLE, player().getPlayOrder());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // Shuffle was on, so one click switches it to sequential.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, player().getPlayOrder());
    }

    @Test
    public void trackInfoShowsTagsStationStatusOrNothingOnFailure() throws Exception {
        host.describeTags("audio/tone_a4.wav", "A above middle C", "Tuner", "Reference tones", "2024");
        // Group 6 on row 0 asks for the tagged asset's info; the wait targets the artist field,
        // which is filled only once the tags arrive.
        contextItem(0, 6);
        assertTrue(host.await(() -> dialogText(R.id.artist_text) != null));
        assertEquals("A above middle C", dialogText(R.id.title_text));
        assertEquals("Tuner", dialogText(R.id.artist_text));
        assertEquals("Reference tones", dialogText(R.id.album_text));
        assertEquals("A one-second A tone.", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.shoutcast_text));
        closeInfo();

        contextItem(2, 6);
        assertTrue(host.await(() -> dialogText(R.id.shoutcast_text) != null));
        // A station's title line joins its name and the station's own description with a blank
        // line between them.
        assertEquals("Live tone station\n\nStand-in station - Looping tone", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online) + "\nListeners: "));
        assertNull(dialogText(R.id.artist_text));
        closeInfo();

        // A file whose tags cannot be read: the lookup ends, its progress dialog goes and no info dialog comes.
        AssetFileDescriptor fd = screen.getAssets().openFd("audio/tone_c5.wav");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new IllegalArgumentException("unreadable"));
        fd.close();
        contextItem(1, 6);
        // Dialog 3, the progress dialog, shows as soon as the lookup starts.
        assertNotNull(shadowOf(screen).getDialogById(3));
        // The lookup is done when gettingTrackInfoItem is cleared and dialog 3 is removed.
        assertTrue(host.await(() -> screen.gettingTrackInfoItem == null && shadowOf(screen).getDialogById(3) == null));
        // No info dialog follows a failed lookup, and showingTrackInfo stays false.
        assertNull(shadowOf(screen).getDialogById(2));
        assertFalse(screen.showingTrackInfo);
    }

    /** Closes the info dialog with its button; Robolectric prepares a dialog only when it creates it, so it goes too. */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        screen.removeDialog(2);
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null if there is no dialog, it is not showing, or it lacks the view, so a wait can poll
        // this safely.
        TextView view = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
        // Hidden fields read as null as well.
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmReachesTheService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both permissions are granted up front, so each entry reaches the service without any
        // prompt.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Integer> types = new ArrayList<>();
        for (int group = 1; group <= 3; group++) {
            contextItem(0, group);
            // Each pass reads the next started service intent and checks it carries the item, the
            // asset folder and a type.
            Intent intent = shadowOf(host.app).peekNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            assertEquals("Tone A", ((AudioItem) intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
            assertEquals("audio", intent.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
            types.add(intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
            host.idle();
        }
        // Groups 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types, which
        // are 1, 2 and 4.
        assertEquals(List.of(1, 2, 4), types);

        // A live stream cannot be a sound.
        contextItem(2, 3);
        // Choosing alarm for the station row starts no service and names the alarm sound in the
        // refusal toast.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // With nothing playing, the shared text names the app.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sent.getStringExtra(Intent.EXTRA_TEXT));

        playRow(3);
        shadowOf(screen).clickMenuItem(R.id.share);
        // A remote item's share text adds the file's address under the server's base URL.
        assertEquals(screen.getString(R.string.listening_to, player().getNowPlayingText()) + " " + ScreenHost.BASE_URL + "files/tone_a3.wav",
                shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on the station row shares its name followed by the live URL.
        contextItem(2, 4);
        assertEquals(screen.getString(R.string.listening_to, "Live tone station " + ScreenHost.LIVE_URL),
                shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        assertNotNull(menuItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(host.app).peekNextStartedService();
        // Refresh starts the playlist manager's expand action as a service.
        assertEquals("net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.action.EXPAND", expand.getAction());
        // The refresh item shows an action view while expanding, and idling lets the expansion
        // finish and clear it.
        assertNotNull(menuItem(R.id.refresh).getActionView());
        host.idle();
        assertNull(menuItem(R.id.refresh).getActionView());
        // After a refresh the saved status reads SAVED and the list again holds all five entries.
        assertEquals(PlaylistStatus.SAVED, Audio549866_PlaylistManager.readStatus(screen));
        assertEquals(TITLES.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
