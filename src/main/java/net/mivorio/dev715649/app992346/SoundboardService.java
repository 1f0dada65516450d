/*
 * Runs soundboard playback on top of AudioService. onStartCommand turns action strings into
 * playback calls. Audio focus is requested and released through focusChangeListener, using one
 * cached AudioFocusRequest on API 26 and later, or the music stream on older versions. A receiver
 * registered in onCreate and unregistered in onDestroy turns the audio-becoming-noisy broadcast
 * into a PAUSE command. The callbacks for time, source and play state changes are left empty.
 */
package net.mivorio.dev715649.app992346;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is passed straight to onStartCommand instead of being sent, so the
                // pause runs at once inside this receiver call. onStartCommand dispatches it by
                // its action to pause(true).
                Intent pauseIntent = new Intent("net.mivorio.dev715649.app992346.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("net.mivorio.dev715649.app992346.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    protected final void onTimeChanged(String source, long time) {
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    protected final void onPlayStarted() {
    }

    @Override
    protected final void onPlayPaused() {
    }

    @Override
    protected final void onPlayStopped() {
    }

    @Override
    protected final void onPlayCompleted() {
    }

    /**
     * AudioService uses these two values as the start modes for starting and stopping.
     */
    @Override
    final int getStartMode() {
        return START_STICKY;
    }

    @Override
    final int getStopMode() {
        return START_NOT_STICKY;
    }

    @Override
    public final String getPlayAction() {
        return "net.mivorio.dev715649.app992346.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "net.mivorio.dev715649.app992346.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "net.mivorio.dev715649.app992346.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "net.mivorio.dev715649.app992346.soundboard.action.SKIP";
    }

    @Override
    public final String getPrevAction() {
        return "net.mivorio.dev715649.app992346.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // The request is built once and kept, so releaseAudioFocus abandons focus with the same
        // object that requestAudioFocus used. With setWillPauseWhenDucked, the system does not
        // lower the volume itself; the focus listener is told instead.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void restartPlayback(Intent startIntent) {
        // If already playing, the player is moved back to 0 first, but only when it supports
        // SEEK_TO.
        if (playbackState == PlayerState.Playing && playerActions != null && playerActions.supports(PlayerActions.Action.SEEK_TO)) {
            playerActions.seekTo(0);
        }
        super.restartPlayback(startIntent);
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState changes only when the request succeeds, and a call made while already
            // focused does nothing.
            if (focusState != Focus.Focused && focusChangeListener != null && focusChangeListener.requestFocus(buildAudioFocusRequest())) {
                focusState = Focus.Focused;
            }
        } else {
            if (focusState != Focus.Focused && focusChangeListener != null && focusChangeListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = Focus.Focused;
            }
        }
    }

    @Override
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is marked Unfocused only if the abandon call reports success; otherwise the
            // state stays Focused.
            if (focusState == Focus.Focused && focusChangeListener != null && focusChangeListener.abandonFocus(buildAudioFocusRequest())) {
                focusState = Focus.Unfocused;
            }
        } else {
            if (focusState == Focus.Focused && focusChangeListener != null && focusChangeListener.abandonFocus()) {
                focusState = Focus.Unfocused;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // The receiver is registered on the application context, so onDestroy must unregister
            // it from that same context.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Once the player is prepared, the state becomes Playing and the notification shows the
        // title followed by the localized "playing" text in brackets.
        setPlaybackState(PlayerState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not sticky, so after being killed it is not recreated with a
        // null intent. A null intent does nothing here.
        if ( intent == null)
            return START_NOT_STICKY;

        // The action can be null. Each comparison calls equals on the string literal, so a null
        // action matches nothing and does not throw.
        String action = intent.getAction();

        if ("net.mivorio.dev715649.app992346.soundboard.action.PLAY".equals(action)) {
            restartPlayback(intent);
        } else if ("net.mivorio.dev715649.app992346.soundboard.action.PAUSE".equals(action)) {
            pause(true);
        } else if ("net.mivorio.dev715649.app992346.soundboard.action.SKIP".equals(action)) {
            skip();
        } else if ("net.mivorio.dev715649.app992346.soundboard.action.STOP".equals(action)) {
            stop();
        } else if ("net.mivorio.dev715649.app992346.soundboard.action.REWIND".equals(action)) {
            rewind();
        } else if ("net.mivorio.dev715649.app992346.soundboard.action.URL".equals(action)) {
            playUrl(intent);
        } else if ("net.mivorio.dev715649.app992346.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
        } else if ("net.mivorio.dev715649.app992346.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
        }
        // Unknown actions fall through to here, and every non-null intent also returns
        // START_NOT_STICKY.
        return START_NOT_STICKY;
    }
}
