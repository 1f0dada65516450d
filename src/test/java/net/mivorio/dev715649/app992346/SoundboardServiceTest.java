/*
 * Drives the soundboard service through its start-command actions and the noisy-output broadcast,
 * checking player state and playlist index after each step. Media info is registered for every URL
 * before the service is created, so a player opening any of them gets a 5000 ms duration. send
 * delivers each action through the ServiceController and idles the main looper, so posted player
 * work is done before the asserts.
 */
package net.mivorio.dev715649.app992346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Actions are this prefix plus a short name, for example "PLAY" becomes the prefix followed by
     * PLAY.
     */
    private static final String ACTION = "net.mivorio.dev715649.app992346.soundboard.action.";
    private static final String[] URLS = {"http://127.0.0.1:1/a.wav", "http://127.0.0.1:1/b.wav", "http://127.0.0.1:1/url.wav"};

    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    private void send(String action, Uri data) {
        // Every command reuses startId 1.
        controller.withIntent(new Intent(ACTION + action, data)).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void assertPlaying(AudioService.PlayerState state, int index) {
        assertEquals(state, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void actionsAndNoisyOutput() {
        for (String url : URLS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        service.setPlaylist(AudioServiceTest.playlist(URLS[0], URLS[1]));

        send("PLAY", null);
        assertPlaying(AudioService.PlayerState.Playing, 0);
        assertEquals("http://127.0.0.1:1/a.wav (playing)", service.getNowPlayingText());
        service.playerActions.player.seekTo(3000);
        send("PLAY", null);
        // Seeking to 3000 ms and then sending PLAY on the playing track is expected to restart it
        // at 0.
        assertEquals(0, service.getCurrentPosition());

        send("SKIP", null);
        assertPlaying(AudioService.PlayerState.Playing, 1);
        send("REWIND", null);
        assertPlaying(AudioService.PlayerState.Playing, 0);
        send("PAUSE", null);
        assertPlaying(AudioService.PlayerState.Paused, 0);
        send("PLAY_IF_PAUSED", null);
        assertPlaying(AudioService.PlayerState.Playing, 0);
        send("PAUSE_IF_PLAYING", null);
        assertPlaying(AudioService.PlayerState.Paused, 0);
        send("PLAY_IF_PAUSED", null);

        // Playback was resumed at the line above, so this broadcast alone must turn Playing into
        // Paused.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertPlaying(AudioService.PlayerState.Paused, 0);

        send("STOP", null);
        assertPlaying(AudioService.PlayerState.Stopped, 0);
        // STOP is expected to drop playerActions, not just halt the player.
        assertNull(service.playerActions);

        // The address travels as the intent data; the third URL is not in the playlist yet is
        // expected to become the current item and start playing.
        send("URL", Uri.parse(URLS[2]));
        assertEquals(URLS[2], service.getCurrentItem().uri);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }
}
