/*
 * Plays a Playlist's tracks with one MediaPlayer at a time. onStartCommand sends each action to
 * restartPlayback, pause, stop, skip or rewind, and playTrack builds a fresh player whose
 * prepared, completion and error callbacks choose the next step. setPlaybackState is the only
 * place that starts or pauses the player or assigns playbackState; it also copies the state onto
 * the playlist, broadcasts it and runs the protected hooks. A static weak reference to the created
 * instance lets the static playlist-manager callbacks reach it on the main thread. Audio focus,
 * the position ticker and the foreground notification all follow the playback state.
 */
package net.mivorio.dev715649.app992346;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * The player: a bound and started service that plays the tracks of its playlist with a
 * MediaPlayer, holds audio focus while playing, shows a foreground notification and reports its
 * state through local broadcasts. Screens bind with the START action and send the other actions
 * with startService.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public static final String ACTION_START = "net.mivorio.dev715649.app992346.audio.action.START";
    public static final String ACTION_PLAY = "net.mivorio.dev715649.app992346.audio.action.PLAY";
    public static final String ACTION_PAUSE = "net.mivorio.dev715649.app992346.audio.action.PAUSE";
    public static final String ACTION_STOP = "net.mivorio.dev715649.app992346.audio.action.STOP";
    public static final String ACTION_NEXT = "net.mivorio.dev715649.app992346.audio.action.NEXT";
    public static final String ACTION_PREV = "net.mivorio.dev715649.app992346.audio.action.PREV";
    public static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev715649.app992346.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev715649.app992346.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev715649.app992346.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev715649.app992346.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev715649.app992346.broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = "net.mivorio.dev715649.app992346.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev715649.app992346.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev715649.app992346.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev715649.app992346.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = "net.mivorio.dev715649.app992346.extra.TITLE";
    public static final String EXTRA_STATE = "net.mivorio.dev715649.app992346.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "net.mivorio.dev715649.app992346.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev715649.app992346.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev715649.app992346.extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "net.mivorio.dev715649.app992346.audio";
    /**
     * Every updateNotification call passes this same id to startForeground, so the one shown
     * notification is replaced rather than a new one added.
     */
    private static final int NOTIFICATION_ID = 549001;
    /**
     * The gap in milliseconds between position broadcasts; the ticker reposts itself at this
     * interval only while Playing.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    enum Focus { Focused, Unfocused }

    /** The MediaPlayer of the current track, and what it can do. */
    static class PlayerActions {
        enum Action { SEEK_TO }

        final MediaPlayer player;
        final boolean live;
        /**
         * Set by the prepared callback in playTrack. Until then getCurrentPosition and getDuration
         * return -1 and seekTo does nothing.
         */
        boolean prepared;

        PlayerActions(MediaPlayer player, boolean live) {
            this.player = player;
            this.live = live;
        }

        /** A live stream has no position to seek to. */
        boolean supports(Action action) {
            // Also false before preparing has finished, so a seek on a track that is still
            // Preparing is ignored.
            return action == Action.SEEK_TO && prepared && !live;
        }

        void seekTo(int millis) {
            player.seekTo(millis);
        }
    }

    /** Asks for and gives up audio focus; a transient loss pauses and the gain resumes. */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * The AudioManager is looked up again on each call rather than kept in a field.
         */
        private AudioManager audioManager() {
            return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        /**
         * Android O and later: the request object carries the listener and the attributes, as
         * built by buildAudioFocusRequest.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Before Android O: registers this listener for the given stream with a full,
         * non-transient gain.
         */
        boolean requestFocus(int streamType) {
            return audioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * releaseAudioFocus passes a newly built request here, not the object that was used to
         * gain focus.
         */
        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // On regaining focus, only a track that a transient loss paused and that is still
            // Paused resumes. A user pause in between calls pause(true), which clears
            // pendingResume, so that pause is not undone.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = Focus.Focused;
                if (pendingResume && isPaused()) {
                    pendingResume = false;
                    setPlaybackState(PlayerState.Playing);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // focusState is set to Unfocused before pause(true), so releaseAudioFocus inside
                // that pause finds focus not held and does not call abandonFocus. Any other change
                // while Playing, such as a transient loss, pauses without giving up focus.
                focusState = Focus.Unfocused;
                pause(true);
            } else if (isPlaying()) {
                // A transient loss: resume once focus comes back.
                pause(false);
                pendingResume = true;
            }
        }
    }

    /**
     * Set in onCreate and cleared in onDestroy. Being weak, it does not keep a destroyed service
     * alive, and while it is empty the static callbacks do nothing.
     */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** Consecutive tracks that failed to play; the screens reset it with each request. */
    public int errorCount;
    /**
     * Assigned only in setPlaybackState, which also copies it into playlist.playerState.
     */
    PlayerState playbackState = PlayerState.Stopped;
    /**
     * Null while no player exists. Each playTrack replaces it and releasePlayer clears it.
     */
    PlayerActions playerActions;
    /**
     * Records whether focus is held, so requestAudioFocus and releaseAudioFocus skip calls that
     * would repeat the current state.
     */
    Focus focusState = Focus.Unfocused;
    AudioFocusListener focusChangeListener;
    private Playlist playlist;
    /**
     * Holds the very object taken from the playlist, since restartPlayback compares it with == to
     * tell whether the requested track is already loaded.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** Resume by itself when audio focus returns after a transient loss. */
    private boolean pendingResume;
    /**
     * Non-null while a PLAY waits for its manager to load another playlist. onPlaylistLoaded
     * consumes it when a playlist with this id arrives.
     */
    private String pendingPlaylistId;
    /**
     * The index that PLAY asked for. onPlaylistLoaded plays track 0 instead when the index is -1
     * or out of range.
     */
    private int pendingIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Broadcasts the position about once a second and reposts itself only while Playing.
     * setPlaybackState and releasePlayer remove any pending run, and any other state lets the
     * chain lapse at its next run.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                int position = getCurrentPosition();
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, position);
                broadcastManager.sendBroadcast(intent);
                // Passes the subclass hook the current source and the position in milliseconds.
                onTimeChanged(currentItem.uri, position);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * These getters return the action constants; onStartCommand itself compares the intent's
     * action with the constants directly.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Copies the current playback state onto the new playlist so the playlist reflects the player
     * at once; passing null just clears the field.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null)
            playlist.playerState = playbackState;
    }

    /** The track in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlayerState getState() {
        return playbackState;
    }

    /**
     * When no playlist is held, sequential order and repeat off are reported.
     */
    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Ignored while no playlist is held. The mode is stored on the playlist, not on the service,
     * so a new playlist brings its own mode.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    /**
     * Lets a screen arm or cancel the automatic resume that happens when focus is regained.
     */
    public void setPendingResume(boolean pendingResume) {
        this.pendingResume = pendingResume;
    }

    /** -1 while no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? playerActions.player.getCurrentPosition() : -1;
    }

    /**
     * Like getCurrentPosition, it returns -1 until the track is prepared; after that it returns
     * MediaPlayer's duration.
     */
    public int getDuration() {
        return isPrepared() ? playerActions.player.getDuration() : -1;
    }

    /**
     * Only a prepared track that is not live can seek; otherwise nothing happens and nothing is
     * broadcast. The broadcast carries the requested millis, not the player's position after the
     * seek.
     */
    public void seekTo(int millis) {
        if (playerActions != null && playerActions.supports(PlayerActions.Action.SEEK_TO)) {
            playerActions.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public boolean isPlaying() {
        return playbackState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return playerActions != null && playerActions.prepared;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /** A playlist manager loaded a playlist (on its worker thread); a PLAY waiting for it starts. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main thread so the service's fields are touched only there. A loaded list
        // counts only if its id equals the pending one; any other load is dropped. Example:
        // pendingIndex 5 on a 3-track list plays track 0.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running.get();
                if (service != null && playlist != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(playlist.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.playTrack(playlist.isValidIndex(service.pendingIndex) ? service.pendingIndex : 0);
                }
            }
        });
    }

    /**
     * A playlist manager replaced the given playlist by its expanded version. A stopped player
     * drops it, since its entries are the unexpanded ones; the screen hands over the new list.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running.get();
                // A service that is playing, paused or preparing keeps its list.
                if (service != null && service.isStopped() && service.playlist != null && service.playlist.matches(playlist))
                    service.playlist = null;
            }
        });
    }

    /**
     * Empty hooks for subclasses. setPlaybackState calls the three state hooks after its
     * broadcast, playTrack calls onSourceChanged before setting the data source, the completion
     * listener calls onPlayCompleted before advancing, and the ticker calls onTimeChanged.
     */
    protected void onTimeChanged(String source, long time) {
    }

    protected void onSourceChanged(String source) {
    }

    protected void onPlayStarted() {
    }

    protected void onPlayPaused() {
    }

    protected void onPlayStopped() {
    }

    protected void onPlayCompleted() {
    }

    /** What onStartCommand returns while a track is loaded. */
    int getStartMode() {
        // START_STICKY lets the system recreate the service after killing it. The restart comes
        // with a null intent, which onStartCommand treats as no action.
        return START_STICKY;
    }

    /** What onStartCommand returns once the player is stopped. */
    int getStopMode() {
        return START_NOT_STICKY;
    }

    /**
     * The player and the focus request use the same media/music attributes, so both describe the
     * same kind of audio.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built anew on each call; this request carries focusChangeListener.
     */
    AudioFocusRequest buildAudioFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();
    }

    void requestAudioFocus() {
        // Devices before Android O use the stream-type overload. focusState changes only when the
        // request is granted; setPlaybackState starts the player whatever the result.
        if (focusState != Focus.Focused && focusChangeListener != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusChangeListener.requestFocus(buildAudioFocusRequest())
                : focusChangeListener.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = Focus.Focused;
        }
    }

    void releaseAudioFocus() {
        // Runs only while focus is held. If abandoning fails, focusState stays Focused.
        if (focusState == Focus.Focused && focusChangeListener != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusChangeListener.abandonFocus(buildAudioFocusRequest())
                : focusChangeListener.abandonFocus())) {
            focusState = Focus.Unfocused;
        }
    }

    /**
     * PLAY: resumes the paused track when the requested index (default: the current one) is the
     * current track, keeps a playing one, and otherwise starts the requested track. A request for
     * another playlist than the one held first has that playlist loaded by its manager.
     */
    void restartPlayback(Intent startIntent) {
        // -1 when the extra is absent; the range check below turns that into the current track, or
        // track 0.
        int index = startIntent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = startIntent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = startIntent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // This branch needs both an id and a load intent. Without the load intent, a request for
        // another playlist falls through and plays from the playlist already held.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            // Shows the request's title while the playlist is being loaded.
            String title = startIntent.getStringExtra(EXTRA_TITLE);
            if (title != null)
                setNotificationText(title);
            try {
                // The manager loads the list and then calls onPlaylistLoaded. A cancelled intent
                // clears the pending id, so no later load starts playback.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
            return;
        }
        // With nothing to play, the request is ignored and no state changes.
        if (playlist == null || playlist.size() == 0)
            return;
        // Example: index 7 on a 5-track list whose current index is 2 plays track 2; if the
        // current index is also out of range, track 0 plays.
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        // The same item object is already in the player. A paused track resumes, a Playing or
        // Preparing one is left alone, and only a Stopped one falls through to be loaded again.
        if (playerActions != null && index == playlist.getCurrentIndex() && currentItem == playlist.getItem(index)) {
            if (playbackState == PlayerState.Paused) {
                setPlaybackState(PlayerState.Playing);
                updateNotification();
                return;
            }
            if (playbackState != PlayerState.Stopped)
                return;
        }
        playTrack(index);
    }

    /** Loads track index of the playlist into a new MediaPlayer; onPrepared starts it. */
    void playTrack(int index) {
        // The old player and its ticker go first, so only one MediaPlayer is ever held.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        MediaPlayer player = new MediaPlayer();
        playerActions = new PlayerActions(player, currentItem.type.isLiveStream());
        // The callbacks capture this PlayerActions rather than reading the field, so a prepared
        // callback marks its own player even if the field has changed since.
        final PlayerActions actions = playerActions;
        player.setAudioAttributes(getAudioAttributes());
        // A partial wake lock keeps the CPU running during playback with the screen off; this
        // needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                actions.prepared = true;
                // A track that prepares ends the run of consecutive failures.
                errorCount = 0;
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlayCompleted();
                // Playlist.next decides whether there is a following track; when it returns false
                // the service stops.
                if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
                    playTrack(playlist.getCurrentIndex());
                else
                    stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                trackFailed();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // Screens learn the new index before the data source is set, even if setting it then
        // fails.
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(intent);
        onSourceChanged(currentItem.uri);
        try {
            if (currentItem.isAsset()) {
                // Asset tracks are read by file descriptor from the playlist's asset folder; the
                // descriptor is closed right after setDataSource.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once; the prepared callback later moves the state to
            // Playing.
            player.prepareAsync();
        } catch (Exception e) {
            // On failure the state is never set to Preparing; trackFailed either moves on to
            // another track or stops.
            trackFailed();
            return;
        }
        setPlaybackState(PlayerState.Preparing);
        setNotificationText(getTitle());
        updateNotification();
    }

    /** Reports the error and goes on with the next track until every track has failed once. */
    private void trackFailed() {
        // Example: on a 3-track list, the third failure in a row makes errorCount 3, which is not
        // below size 3, so the service stops instead of trying another track.
        errorCount++;
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getTitle()));
        broadcastManager.sendBroadcast(intent);
        if (playlist != null && errorCount < playlist.size() && playlist.next(Playlist.AdvanceReason.MANUAL))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    private void releasePlayer() {
        // Pending ticks are removed first so none runs against a released player.
        handler.removeCallbacks(positionTicker);
        if (playerActions != null) {
            playerActions.player.release();
            playerActions = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Also reached through the per-player listener in playTrack, which marks the track
        // prepared first; isPrepared must already be true here for setPlaybackState to start the
        // player.
        setPlaybackState(PlayerState.Playing);
        setNotificationText(getTitle());
        updateNotification();
    }

    /**
     * Moves the player into state (Playing starts or resumes it, Paused pauses it) and tells the
     * screens.
     */
    void setPlaybackState(PlayerState state) {
        // Cancels any earlier tick so that at most one is pending.
        handler.removeCallbacks(positionTicker);
        // If the player is not prepared, the state is only recorded and broadcast; the player
        // itself is not touched.
        if (state == PlayerState.Playing && isPrepared()) {
            requestAudioFocus();
            playerActions.player.start();
            handler.postDelayed(positionTicker, POSITION_INTERVAL_MILLIS);
        } else if (state == PlayerState.Paused && isPrepared()) {
            playerActions.player.pause();
        }
        playbackState = state;
        if (playlist != null)
            playlist.playerState = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
        // The hooks run after the broadcast; Preparing runs none of them.
        if (state == PlayerState.Playing)
            onPlayStarted();
        else if (state == PlayerState.Paused)
            onPlayPaused();
        else if (state == PlayerState.Stopped)
            onPlayStopped();
    }

    void setNotificationText(String text) {
        // Null becomes an empty string, so screens never receive null text.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the now-playing text in the foreground notification while a track is loaded; its tap
     * opens the screen named by the playlist's id. A stopped player leaves the foreground.
     */
    void updateNotification() {
        // In the Stopped state the notification is removed along with the foreground state.
        if (playbackState == PlayerState.Stopped) {
            stopForeground(true);
            return;
        }
        Notification.Builder builder;
        // Channels exist only from Android O on. Creating an existing channel again does nothing,
        // so the channel is created on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Paused shows the pause icon and lets the user swipe the notification away; every other
        // shown state keeps it ongoing.
        builder.setSmallIcon(playbackState == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(playbackState != PlayerState.Paused);
        if (playlist != null && playlist.id != null) {
            // The playlist's id is used as an activity class name. A playlist without an id gives
            // a notification that does nothing when tapped.
            Intent intent = new Intent().setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE exists only from Android M on. FLAG_UPDATE_CURRENT refreshes the
            // extras of the single pending intent with request code 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        // Called on every change, so the service stays in the foreground while a track is loaded.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /** userRequest: a pause the user asked for, after which nothing resumes by itself. */
    void pause(boolean userRequest) {
        if (userRequest)
            pendingResume = false;
        // Only a Playing track pauses; a Preparing one is unaffected. A transient pause keeps
        // focus so that regaining focus can resume it.
        if (playbackState == PlayerState.Playing) {
            setPlaybackState(PlayerState.Paused);
            if (userRequest)
                releaseAudioFocus();
            updateNotification();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying())
            pause(true);
    }

    /**
     * Only a paused player resumes, but restartPlayback may still start a different track if the
     * intent names one.
     */
    void playIfPaused(Intent startIntent) {
        if (isPaused())
            restartPlayback(startIntent);
    }

    /** NEXT: the next track in play order, if any. */
    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
            playTrack(playlist.getCurrentIndex());
    }

    /** PREV: the previous track in play order, or the start of the first one. */
    void rewind() {
        // At the first track, where previous returns false, the current track restarts from 0;
        // seekTo does nothing for a live or unprepared track.
        if (playlist != null && playlist.previous())
            playTrack(playlist.getCurrentIndex());
        else
            seekTo(0);
    }

    void stop() {
        // The player is released before the Stopped broadcast, so a screen that reads the position
        // at that point gets -1.
        releasePlayer();
        releaseAudioFocus();
        pendingResume = false;
        setPlaybackState(PlayerState.Stopped);
        setNotificationText("");
        updateNotification();
        // This ends only the started side of the service; screens that are still bound keep it
        // alive.
        stopSelf();
    }

    /** Plays the address in the intent's data as a one-track list. */
    void playUrl(Intent startIntent) {
        // Without a data address nothing happens.
        String url = startIntent.getDataString();
        if (url == null)
            return;
        String title = startIntent.getStringExtra(EXTRA_TITLE);
        // The track is typed remote, and its title falls back to the address when the intent has
        // none.
        setPlaylist(new Playlist.PlaylistBuilder(null, title)
                .addTracks(new String[]{url}, new String[]{title != null ? title : url}, new String[0], new String[]{"remote"})
                .build());
        playTrack(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces any earlier reference, so the static callbacks reach the newest instance.
        running = new WeakReference<>(this);
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusChangeListener = new AudioFocusListener();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        releaseAudioFocus();
        stopForeground(true);
        // Cleared only if it still points here, so a newer instance's reference survives.
        if (running.get() == this)
            running.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which matches no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            restartPlayback(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause(true);
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip();
        } else if (ACTION_PREV.equals(action)) {
            rewind();
        }
        // Chosen after the action has run, so a STOP returns the not-sticky mode.
        return isStopped() ? getStopMode() : getStartMode();
    }
}
