package net.mivorio.dev715649.app992346;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service (being written).
 */
public class AudioService extends Service {
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
