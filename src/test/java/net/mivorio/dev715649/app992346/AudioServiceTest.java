/*
 * Drives AudioService under Robolectric by sending it start commands and checking three things:
 * the local broadcasts it sends, its player and its playlist position. setUp registers media info
 * for three URLs so the shadow MediaPlayer can prepare them. It then binds the service, installs a
 * playlist of those URLs and records every state, track and error broadcast in the order they
 * arrive. send and complete both idle the main looper afterwards, so posted work and queued
 * broadcasts are delivered before an assertion reads received through seen().
 */
package net.mivorio.dev715649.app992346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The shadow player prepares these from the media info registered in setUp; a test's track
     * index 0, 1 or 2 refers to this array.
     */
    private static final String[] URLS = {"http://127.0.0.1:1/a.wav", "http://127.0.0.1:1/b.wav", "http://127.0.0.1:1/c.wav"};

    private ServiceController<AudioService> controller;
    private AudioService service;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Incremented before each startCommand, so the commands get start ids 1, 2, 3 and so on.
     */
    private int startId;

    @Before
    public void setUp() {
        // Robolectric's MediaInfo takes a duration and a preparation delay: each track reports
        // 5000 ms and prepares with no simulated delay.
        for (String url : URLS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        controller = Robolectric.buildService(AudioService.class, new Intent(AudioService.ACTION_START)).create().bind();
        // The service is taken from the binder that onBind returns, called with a null intent;
        // every assertion uses this instance.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(null)).reference.get();
        service.setPlaylist(playlist(URLS));
        // Only these three actions reach the receiver, and seen() maps each one to a name.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Each URL serves as both file and title, the descriptions array is empty and every type is
     * "remote"; the playlist id is this class's name.
     */
    static Playlist playlist(String... urls) {
        String[] types = new String[urls.length];
        java.util.Arrays.fill(types, "remote");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(AudioServiceTest.class.getName(), "Test");
        return builder.addTracks(urls, urls, new String[0], types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        // A negative index leaves the extra out; pause, stop, next and prev are sent that way.
        if (trackIndex >= 0)
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        // withIntent swaps the controller's intent, so onStartCommand sees this action with flags
        // 0 and a fresh start id.
        controller.withIntent(intent).startCommand(0, ++startId);
        ShadowLooper.idleMainLooper();
    }

    private MediaPlayer player() {
        // Reads the playerActions field directly; it is null after a stop, so calling this then
        // would throw NullPointerException.
        return service.playerActions.player;
    }

    private void complete() {
        ShadowMediaPlayer shadow = Shadow.extract(player());
        // Fires the current player's completion listener, which is the path the repeat and shuffle
        // rules take at the end of a track.
        shadow.invokeCompletionListener();
        ShadowLooper.idleMainLooper();
    }

    /**
     * State broadcasts give their state string, track broadcasts "track" plus the index (-1 if the
     * extra is missing), and any other broadcast gives its error message; for example, playing
     * index 1 gives "track1", "Preparing", "Playing".
     */
    private List<String> seen() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction()))
                names.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            else if (AudioService.BROADCAST_TRACK_CHANGED.equals(intent.getAction()))
                names.add("track" + intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
            else
                names.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        }
        return names;
    }

    @Test
    public void playPauseResumeAndStop() {
        send(AudioService.ACTION_PLAY, 1);
        // The track broadcast arrives before the two state changes.
        assertEquals(List.of("track1", "Preparing", "Playing"), seen());
        assertEquals(URLS[1], service.getCurrentItem().uri);
        assertTrue(player().isPlaying());
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        MediaPlayer first = player();
        send(AudioService.ACTION_PAUSE, -1);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        send(AudioService.ACTION_PLAY, 1);
        // Playing the same index again after a pause resumes the existing player rather than
        // creating a new one.
        assertSame(first, player());
        assertTrue(first.isPlaying());
        assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);

        send(AudioService.ACTION_STOP, -1);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Stopping drops playerActions, and the old player reaches the shadow's END state.
        assertNull(service.playerActions);
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(first)).getState());
    }

    @Test
    public void nextPrevAndCompletionFollowRepeatAndShuffle() {
        send(AudioService.ACTION_PLAY, 0);
        send(AudioService.ACTION_NEXT, -1);
        // From index 0, NEXT moves to 1 and PREV moves back to 0.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        send(AudioService.ACTION_PREV, -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // OFF: the last track ends the playback.
        send(AudioService.ACTION_PLAY, 2);
        complete();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        // ONE_TRACK: the same track again, in a new player.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(AudioService.ACTION_PLAY, 2);
        MediaPlayer before = player();
        complete();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // Under ONE_TRACK the index stays at 2 but the player object differs from the one before
        // completion.
        assertNotSame(before, player());
        assertTrue(service.isPlaying());

        // ALL_TRACKS: wraps to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        complete();
        // Completion at index 2 under ALL_TRACKS wraps to 0.
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // SHUFFLE: every track once, then the end (repeat off).
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        service.getPlaylist().playOrder = Playlist.PlayOrder.SHUFFLE;
        // The order is set by assignment and then drawn by shuffle(); the index current before the
        // first complete counts as one of the three.
        service.getPlaylist().shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(service.getPlaylist().getCurrentIndex());
        complete();
        played.add(service.getPlaylist().getCurrentIndex());
        complete();
        played.add(service.getPlaylist().getCurrentIndex());
        complete();
        // Of the three completions, two advance and the third ends playback, so three distinct
        // indices were seen before Stopped.
        assertEquals(3, played.size());
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void failingSourceGivesError() {
        String bad = "http://127.0.0.1:1/bad.wav";
        // With this exception registered, setting the data source to this URL throws the
        // IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unreadable"));
        service.setPlaylist(playlist(bad));
        send(AudioService.ACTION_PLAY, 0);
        assertEquals(List.of("track0", "Unable to play " + bad, "Stopped"), seen());
        // The single failed track leaves errorCount at 1.
        assertEquals(1, service.errorCount);
    }
}
