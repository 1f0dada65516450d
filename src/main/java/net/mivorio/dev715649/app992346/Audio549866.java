package net.mivorio.dev715649.app992346;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter reports row taps and context-menu requests to this activity. refreshList creates
 * the adapter with this activity passed as the listener.
 */
public class Audio549866 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is computed in int arithmetic, which fits well under
     * Integer.MAX_VALUE, and is then widened to long.
     */
    static final long PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    /**
     * parentChecker is static, so every instance of this activity shares the same checker.
     */
    @Override protected boolean isParentReachable() { return parentChecker.isReachable( this, "material"); }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray( R.array.activity_000_classes); }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected void setContentView() { setContentView( R.layout.audio_main); }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected String getActivityTitleForAnalytics() { return getString( R.string.Audio549866_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio";}
    @Override protected boolean isDetailActivity() { return false; }

    /**
     * Inflates the control bar, wires the buttons and the list, restores the saved track-info and
     * menu state, and then picks the playlist source. It loads or builds the playlist only when
     * the playlist manager is not already loading or expanding one.
     */
    @Override public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance( this);

        setToolbarTitle( R.string.Audio549866_activity_title);

        final ViewStub stub = (ViewStub)findViewById( R.id.music_controls);

        if ( stub != null) {
            stub.setLayoutResource( R.layout.music_controls);

            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // taking one from the stub. onToolbarSwatchReady looks the bar up again by
            // R.id.music_controls.
            stub.setInflatedId( View.NO_ID);
            final View inflated = stub.inflate();

            if ( inflated == null)
                stub.setVisibility( View.GONE);
        }

        // These lookups run after the stub is inflated so the buttons from music_controls can be
        // found. Each button is optional and, when present, sends its clicks to onClick, which
        // dispatches on the view id.
        if ( playButton == null)
            playButton = (ImageButton)findViewById( R.id.play);
        if ( playButton != null)
            playButton.setOnClickListener( this);

        if ( pauseButton == null)
            pauseButton = (ImageButton)findViewById( R.id.pause);
        if ( this.pauseButton != null)
            this.pauseButton.setOnClickListener( this);

        final ImageButton prevButton = (ImageButton)findViewById( R.id.prev);
        if ( prevButton != null)
            prevButton.setOnClickListener( this);

        final ImageButton nextButton = (ImageButton)findViewById( R.id.next);
        if ( nextButton != null)
            nextButton.setOnClickListener( this);

        final ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle);
        if ( shuffleIndicator != null)
            shuffleIndicator.setOnClickListener( this);

        final ImageButton repeatIndicator = (ImageButton)findViewById( R.id.indicator_repeat);
        if ( repeatIndicator != null)
            repeatIndicator.setOnClickListener( this);

        // No null check is made here, and later code such as playTrack and the receivers
        // dereferences recyclerView directly, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById( R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter the list's own bounds,
        // so notifyDataSetChanged does not trigger a relayout of the parent.
        recyclerView.setHasFixedSize( true);

        layoutManager = new LinearLayoutManager( this);
        recyclerView.setLayoutManager( layoutManager);

        // -1 means not yet resolved. The value is used for the app-name fallback in share texts.
        if ( appNameResId == -1) appNameResId = AppInfo.getAppNameResId( this);

        // true when track info was showing or being fetched before the restart
        boolean restoringTrackInfo;

        // Each key read here must match the key written in onSaveInstanceState. A missing string
        // key gives null, and a missing int or boolean key gives 0 or false.
        if ( savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString( "LastBad7Html");
            this.gettingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo");

            // A lookup that was still running when the activity was destroyed also counts as
            // restoring track info. This makes the playlist load below ask for a max age of 0.
            if ( this.gettingTrackInfoItem != null)
                restoringTrackInfo = true;

            this.trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString( "TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0);
            String text = savedInstanceState.getString("StatusText");

            // setTrackTitle stores the text back into statusText and shows it once the title view
            // exists.
            if ( text != null) {
                this.statusText = text;
                setTrackTitle( text);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            restoringTrackInfo = false;

        final Intent intent = getIntent();

        // The auto-play extra is read only on a fresh start. A recreated activity, for example
        // after rotation, does not replay the requested track; -1 means no track was requested.
        if ( intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.autoPlayPending = false;

        // While the manager is busy, the playlist arrives later through PlaylistManagerReceiver,
        // so nothing is built here.
        if ( !Audio549866_PlaylistManager.isLoadingOrExpanding( this)) {
            // Expandability is decided from the track type and track file resource arrays. An
            // expandable playlist also shows a refresh action in the options menu.
            this.playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio549866_track_types, R.array.Audio549866_track_files);

            if ( this.playlistExpandable) {
                this.needRefreshAction = true;

                // This is the max age handed to the playlist manager. It is
                // PLAYLIST_MAX_AGE_MILLISECS on a normal start and 0 when track info was
                // showing or being fetched before the restart.
                long intervalMillisecs = !showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0;
                // For example, a normal launch passes 86,400,000 ms, and a relaunch while the info
                // dialog was open passes 0.
                loadPlaylist( intervalMillisecs);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // shuffle and repeat taken from the saved preferences. The class name serves as
                // its id, and sameAs checks elsewhere compare playlists by such identity.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this);
                builder.name = "Audio549866/playlist_992346_715649_549866";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources( this,
                                 R.array.Audio549866_track_files, R.array.Audio549866_track_titles,
                                 R.array.Audio549866_track_descriptions, R.array.Audio549866_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();

                // Creates the adapter on first use, restores the saved scroll position and, if the
                // service is already bound, may start auto-play.
                refreshList();
            }
        } else {
            // With saved state the restored flags are kept. On a fresh start they are recomputed
            // so the refresh menu item matches the playlist kind.
            if ( savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio549866_track_types, R.array.Audio549866_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Resumes the refresh spinner while an expansion is still running. The
            // PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it again.
            if ( Audio549866_PlaylistManager.isExpanding( this))
                startRefreshAnimation();
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout);
        AdManager.showContentAd( this, adLayout);

        Display display = ( ( WindowManager)getSystemService( WINDOW_SERVICE)).getDefaultDisplay();

        if ( display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarTint derive the tint from the toolbar theme rather than from a
        // swatch.
        applyToolbarTint( -1);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout);
        AdManager.showContentAd( this, adLayout);
    }

    /**
     * A swatchColor of -1 means no colour was extracted, so the control bar keeps its background.
     * The tint is applied in both cases.
     */
    @Override protected void onToolbarSwatchReady( int swatchColor, int tintColor) {
        if ( swatchColor != -1) {
            this.toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls);

            if ( controls != null)
                controls.setBackgroundColor( this.toolbarColor);
        }

        applyToolbarTint( tintColor);
    }

    @Override protected void onResume() { super.onResume(); }

    @Override protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist has manager state to resume. EXPANDED re-runs the expansion,
        // SAVED reloads the saved file with the 24-hour max age, and any other status leaves the
        // playlist as it is.
        if ( this.playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio549866_PlaylistManager.readStatus( this);

            if ( status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if ( status == PlaylistStatus.SAVED)
                loadPlaylist( PLAYLIST_MAX_AGE_MILLISECS);
        }
    }

    @Override protected void onStart() {
        super.onStart();

        // Re-read on every start so that changes made in the preferences take effect.
        this.playbackType = PodcastPreferences.getPlaybackType( this);

        // serviceBinding stops a second bindService call while an earlier bind is still waiting
        // for onServiceConnected.
        if ( !serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent( "net.mivorio.dev715649.app992346.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra( "net.mivorio.dev715649.app992346.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            // onServiceConnected then hands it the playlist and may auto-play a track.
            bindService( serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound whenever no connection has been recorded. Its connection
        // callback switches and merges the cache files.
        if ( !cacheServiceBound)
            bindService( new Intent( "net.mivorio.dev715649.app992346.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only when the field is null. onStop unregisters them and clears
        // the fields, so each start/stop cycle registers each receiver once.
        if ( audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter( "net.mivorio.dev715649.app992346.broadcast.STATE_CHANGED");
            filter.addAction( "net.mivorio.dev715649.app992346.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction( "net.mivorio.dev715649.app992346.broadcast.POSITION_CHANGED");
            filter.addAction( "net.mivorio.dev715649.app992346.broadcast.TRACK_CHANGED");
            filter.addAction( "net.mivorio.dev715649.app992346.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null)
                broadcastManager.registerReceiver( audioServiceReceiver, filter);
        }

        if ( setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter( "net.mivorio.dev715649.app992346.SetRingtoneService.RINGTONE_SET");
            filter.addAction( "net.mivorio.dev715649.app992346.SetRingtoneService.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null)
                broadcastManager.registerReceiver( setRingtoneReceiver, filter);
        }

        if ( playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter( "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction( "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction( "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction( "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction( "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null)
                broadcastManager.registerReceiver( playlistManagerReceiver, filter);
        }

        // Brings the seek bar and buttons up to date straight away. A second refresh follows when
        // the service connects.
        updatePlayerUi();
    }

    @Override protected void onPause() {
        super.onPause();

        // Runs on every pause so the list scroll position and the current track survive even if
        // the process is later killed.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override protected void onStop() {
        super.onStop();

        // Hands the playlist to the manager for saving unless the manager is already saving or
        // expanding one, which would produce its own save.
        if ( this.playlistExpandable && !Audio549866_PlaylistManager.isSavingOrExpanding( this))
            savePlaylistToService();

        // Cancelling lets the task's loop stop at its next isCancelled check, and stops
        // onPostExecute from refreshing a hidden list.
        if ( cacheSyncTask != null) {
            cacheSyncTask.cancel( true);
            cacheSyncTask = null;
        }

        // serviceBinding is included because a bind that has not yet connected still has to be
        // released.
        if ( serviceBound || serviceBinding) {
            unbindService( serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // onStart always binds the cache, so a pending or dropped connection is let go as well.
        unbindService( cacheServiceConnection);
        cacheServiceBound = false;

        // Each receiver is unregistered and its field nulled, which lets onStart register a fresh
        // one.
        if ( audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver( audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver( setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver( playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are looked up again when needed. Nulling seekBar also stops
        // progressUpdater from rescheduling itself.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Maps each storage-permission request code to a sound type, for example code 2 to the
     * notification type 2 and code 3 to the alarm type 4. If the grant array is empty (request
     * interrupted) or denied, nothing is set.
     */
    @Override public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults) {
        switch ( requestCode) {
            case kWriteExtStorageForRingtone:

                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound( this.pendingItemIndex, kRingtoneTypeCall);
                break;
            case kWriteExtStorageForNotificationSound:

                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound( this.pendingItemIndex, kRingtoneTypeNotification);
                break;
            case kWriteExtStorageForAlarmSound:

                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound( this.pendingItemIndex, kRingtoneTypeAlarm);
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes passed on to the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override public void onBackPressed() { super.onBackPressed(); }
    @Override protected void onUserLeaveHint() {}

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onRestoreInstanceState( Bundle savedInstanceState) { super.onRestoreInstanceState( savedInstanceState); }

    @Override public void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState( outState);

        // The item is written only while a lookup runs, so onCreate reads null, and treats it as
        // no lookup, in every other case.
        if ( this.gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);

        outState.putString( "LastBad7Html", this.lastBadHtml);

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the open dialog. When no dialog is showing, the
        // value restored earlier is left unwritten.
        if ( showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview);

            if ( scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString( "StatusText", this.statusText);
    }

    /**
     * These are managed dialogs, created once per id and then reused until removeDialog discards
     * them. kShowTrackInfo inflates a fresh view each time it is created, and that view is kept in
     * trackInfoView for updateTrackInfoViews to fill.
     */
    @Override protected Dialog onCreateDialog( int whichDialog) {

        switch ( whichDialog) {
            case kShowTrackInfo:
                trackInfoView = LayoutInflater.from( this).inflate( R.layout.audio_track_info, null);

                return new AlertDialog.Builder( this).setTitle( R.string.audio_context_menu_track_info).setView( trackInfoView)
                    .setPositiveButton( android.R.string.ok, this.closeTrackInfo)
                    .setOnCancelListener( this.cancelTrackInfo)
                    .create();
            case kGettingTrackInfo:
                ProgressDialog progress = new ProgressDialog( this);
                progress.setMessage( getString( R.string.getting_track_info));
                progress.setIndeterminate( true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next showDialog builds a new one. If no task is set, nothing is cleared.
                progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override public void onCancel( DialogInterface dialogInterface) {
                        if ( trackInfoTask != null) {
                            trackInfoTask.cancel( true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog( kGettingTrackInfo);
                        }
                    }
                });
                return progress;
            default:
                break;
        }

        return super.onCreateDialog( whichDialog);
    }

    /**
     * Fills the info dialog from the trackInfo fields. For artist, album, year, the
     * trackInfoShoutcast text and description, the heading, divider and value are all shown when
     * the field is non-empty and all hidden otherwise; an artist of "" hides the three artist
     * views. A missing title falls back to track_has_no_title.
     */
    void updateTrackInfoViews() {
        if ( this.showingTrackInfo && trackInfoView != null) {
            final TextView titleView = (TextView)trackInfoView.findViewById( R.id.title_text);

            if ( titleView != null)
                titleView.setText( this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString( R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById( R.id.artist_heading);
            View artistLine = trackInfoView.findViewById( R.id.artist_line);

            final TextView artistView = (TextView)trackInfoView.findViewById( R.id.artist_text);

            if ( this.trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if ( artistHeading != null)
                    artistHeading.setVisibility( View.VISIBLE);

                if ( artistLine != null)
                    artistLine.setVisibility( View.VISIBLE);

                if ( artistView != null) {
                    artistView.setText( this.trackInfoArtist);
                    artistView.setVisibility( View.VISIBLE);
                }
            } else {
                if ( artistHeading != null)
                    artistHeading.setVisibility( View.GONE);

                if ( artistLine != null)
                    artistLine.setVisibility( View.GONE);

                if ( artistView != null)
                    artistView.setVisibility( View.GONE);
            }

            View albumHeading = trackInfoView.findViewById( R.id.album_heading);
            View albumLine = trackInfoView.findViewById( R.id.album_line);

            final TextView albumView = (TextView)trackInfoView.findViewById( R.id.album_text);

            if ( this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if ( albumHeading != null)
                    albumHeading.setVisibility( View.VISIBLE);

                if ( albumLine != null)
                    albumLine.setVisibility( View.VISIBLE);

                if ( albumView != null) {
                    albumView.setText( this.trackInfoAlbum);
                    albumView.setVisibility( View.VISIBLE);
                }
            } else {
                if ( albumHeading != null)
                    albumHeading.setVisibility( View.GONE);

                if ( albumLine != null)
                    albumLine.setVisibility( View.GONE);

                if ( albumView != null)
                    albumView.setVisibility( View.GONE);
            }

            View yearHeading = trackInfoView.findViewById( R.id.year_heading);
            View yearLine = trackInfoView.findViewById( R.id.year_line);

            TextView yearView = (TextView)trackInfoView.findViewById( R.id.year_text);

            if ( this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if ( yearHeading != null)
                    yearHeading.setVisibility( View.VISIBLE);

                if ( yearLine != null)
                    yearLine.setVisibility( View.VISIBLE);

                if ( yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility( View.VISIBLE);
                }
            } else {
                if ( yearHeading != null)
                    yearHeading.setVisibility( View.GONE);

                if ( yearLine != null)
                    yearLine.setVisibility( View.GONE);

                if ( yearView != null)
                    yearView.setVisibility( View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

            TextView shoutcastView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text);

            if ( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if ( shoutcastHeading != null)
                    shoutcastHeading.setVisibility( View.VISIBLE);

                if ( shoutcastLine != null)
                    shoutcastLine.setVisibility( View.VISIBLE);

                if ( shoutcastView != null) {
                    shoutcastView.setText( this.trackInfoShoutcast);
                    shoutcastView.setVisibility( View.VISIBLE);
                }
            } else {
                if ( shoutcastHeading != null)
                    shoutcastHeading.setVisibility( View.GONE);

                if ( shoutcastLine != null)
                    shoutcastLine.setVisibility( View.GONE);

                if ( shoutcastView != null)
                    shoutcastView.setVisibility( View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById( R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById( R.id.description_line);

            TextView descriptionView = (TextView)trackInfoView.findViewById( R.id.description_text);

            if ( this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if ( descriptionHeading != null)
                    descriptionHeading.setVisibility( View.VISIBLE);

                if ( descriptionLine != null)
                    descriptionLine.setVisibility( View.VISIBLE);

                if ( descriptionView != null) {
                    descriptionView.setText( this.trackInfoDescription);
                    descriptionView.setVisibility( View.VISIBLE);

                    // The scroll is posted so it runs after the dialog has laid out the
                    // description, which restores the offset saved in onSaveInstanceState. Only
                    // the description branch restores the scroll position.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview);
                    if ( scrollView != null)
                        scrollView.post( new Runnable() {
                            @Override public void run() {
                                scrollView.scrollTo( 0, trackInfoScrollY);
                            }
                        });
                }
            } else {
                if ( descriptionHeading != null)
                    descriptionHeading.setVisibility( View.GONE);

                if ( descriptionLine != null)
                    descriptionLine.setVisibility( View.GONE);

                if ( descriptionView != null)
                    descriptionView.setVisibility( View.GONE);
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it refreshes the text. For the
     * progress dialog it starts a lookup for gettingTrackInfoItem; each path ends by removing the
     * progress dialog, either directly or through showTrackInfo.
     */
    @Override protected void onPrepareDialog( int whichDialog, Dialog dialog) {
        super.onPrepareDialog( whichDialog, dialog);

        if ( whichDialog == kShowTrackInfo) {
            updateTrackInfoViews();
        } else if ( whichDialog == kGettingTrackInfo) {
            final AudioItem trackInfoItem = this.gettingTrackInfoItem;

            if ( trackInfoItem != null) {
                // A live stream gets a network lookup unless its uri is the one whose last lookup
                // failed (lastBadHtml). A failed lookup still shows the dialog with empty stream
                // info and records the uri, so the next request for that stream skips the network.
                if ( trackInfoItem.type.isLiveStream()) {
                    if ( isNewHtml( trackInfoItem.uri)) {
                        this.gettingTrackInfoItem = trackInfoItem;

                        ControlTask.TaskListener liveInfoListener = new ControlTask.TaskListener() {
                            @Override
                            public void onTaskFinished( Object info) {
                                if ( info != null) {
                                    showTrackInfo( trackInfoItem, (StreamInfo)info);
                                    return;
                                }

                                lastBadHtml = trackInfoItem.uri;
                                showTrackInfo( trackInfoItem, StreamInfo.empty());
                            }

                            @Override public void onTaskStarted() {}
                            @Override public void onTaskCancelled( Object info) {}
                        };

                        LiveInfoTask liveInfoTask = new LiveInfoTask( liveInfoListener);
                        trackInfoTask = liveInfoTask;
                        liveInfoTask.execute( new String[]{ trackInfoItem.uri});
                    } else
                        showTrackInfo( trackInfoItem, StreamInfo.empty());
                } else {
                    this.gettingTrackInfoItem = trackInfoItem;

                    // A null metadata result removes the progress dialog without showing the info
                    // dialog. Otherwise the metadata title is used when non-empty, or else the
                    // playlist title.
                    ControlTask.TaskListener listener = new ControlTask.TaskListener() {
                        @Override
                        public void onTaskFinished( Object result) {
                            TrackMetadata metadata = (TrackMetadata)result;
                            clearTrackInfo();
                            removeDialog( kGettingTrackInfo);

                            if ( metadata == null)
                                return;

                            trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ? metadata.title : trackInfoItem.title;
                            trackInfoArtist = metadata.artist;
                            trackInfoAlbum = metadata.album;
                            trackInfoYear = metadata.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackInfoItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog( kShowTrackInfo);
                        }

                        @Override public void onTaskStarted() {}
                        @Override public void onTaskCancelled( Object result) {}
                    };

                    // Assets are opened through the AssetManager. The playlist folder, when set,
                    // prefixes the path; for example, folder "music" and uri "a.mp3" give
                    // "music/a.mp3".
                    if ( trackInfoItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask( listener);
                        this.trackInfoTask = assetInfoTask;

                        try {
                            String assetPath = trackInfoItem.uri;
                            String subFolder = this.playlist != null ? this.playlist.folder : null;

                            if ( subFolder != null && !"".equals( subFolder))
                                assetPath = subFolder + "/" + assetPath;

                            AssetFileDescriptor assetFd = getAssets().openFd( assetPath);
                            assetInfoTask.execute( new AssetFileDescriptor[]{ assetFd});
                        } catch ( IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;

                            if ( this.handler != null) {
                                Runnable runnable = new Runnable() {
                                    @Override public void run() {
                                        removeDialog( kGettingTrackInfo);
                                    }
                                };
                                handler.post( runnable);
                            }
                        }
                    } else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask( listener);
                        this.trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute( new String[]{ trackInfoItem.uri});
                    }
                }
            } else {
                // No pending item, for example after a restore without one, posts the progress
                // dialog's removal.
                if ( this.handler != null) {
                    Runnable runnable = new Runnable() {
                        @Override public void run() {
                            removeDialog( kGettingTrackInfo);
                        }
                    };
                    handler.post( runnable);
                }
            }
        }
    }

    /**
     * The share item is promoted to the action bar with its own icon, or removed. The refresh item
     * exists only for expandable playlists, and refreshMenuItem holds it so the spinner can be
     * attached later.
     */
    @Override public boolean onCreateOptionsMenu( Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate( R.menu.audio_list_options_menu, menu);

        if ( this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem( R.id.share);

            if ( shareItem != null) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ( shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon( R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem( R.id.share);

        if ( this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts a refresh animation that was requested before the menu was built.
            // startRefreshAnimation clears startProgressWhenReady again now that refreshMenuItem is set.
            if ( this.startProgressWhenReady)
                startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;

            menu.removeItem( R.id.refresh);
        }

        return super.onCreateOptionsMenu( menuInflater, menu, false);
    }

    /**
     * Checks the radio entries that match the stored modes before the menu opens. For example, a
     * stored ONE_TRACK checks repeat_mode_single, and an unknown value falls to repeat_mode_off.
     */
    @Override public boolean onPrepareOptionsMenu( Menu menu) {
        MenuItem shuffleModeItem = menu.findItem( R.id.shuffle_mode);

        if ( shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();

            if ( subMenu != null) {
                int selectedId = getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selectedItem = subMenu.findItem( selectedId);

                if ( selectedItem != null)
                    selectedItem.setChecked( true);
            }
        }

        MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode);

        if ( repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if ( subMenu != null) {
                int selectedId;
                final Playlist.RepeatMode mode = getRepeatMode();

                switch ( mode) {
                    case OFF:
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selectedItem = subMenu.findItem( selectedId);

                if ( selectedItem != null)
                    selectedItem.setChecked( true);
            }
        }

        return super.onPrepareOptionsMenu( menu);
    }

    /**
     * The shuffle entries apply the mode but mark the item unhandled, so the result comes from the
     * superclass. The repeat entries count as handled only when a playlist exists.
     */
    @Override public boolean onOptionsItemSelected( MenuItem item) {
        boolean handled = true;
        Playlist.PlayOrder newPlayOrder;
        Playlist.RepeatMode repeatMode;
        String text;

        switch ( item.getItemId()) {
            // The list position is saved first because the expansion replaces the playlist, and
            // refreshList then scrolls back to the stored index.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();

                break;
            case R.id.stop:

                if ( this.audioService != null)
                    startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            case R.id.shuffle_mode_on:
                newPlayOrder = Playlist.PlayOrder.SHUFFLE;

                setPlaylistMode( newPlayOrder, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                newPlayOrder = Playlist.PlayOrder.SEQUENTIAL;

                setPlaylistMode( newPlayOrder, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;

                if ( this.playlist != null)
                    setRepeatMode( repeatMode, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;

                if ( this.playlist != null)
                    setRepeatMode( repeatMode, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                if ( this.playlist != null)
                    setRepeatMode(repeatMode, null);
                else
                    handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                text = "";

                // With a prepared service the text is the now-playing text, unless it is the
                // no_track placeholder, plus the item's uri when shareable; for example title T
                // and uri U give listening_to(T) + " " + U. Without a prepared service the
                // playlist's current item is formatted through nowPlayingText.
                if ( this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString( R.string.listening_to, title);

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.hasShareableUri())
                        text += (text.length() > 0 ? " " : "") + currentItem.uri;
                } else if ( this.playlist != null && this.playlist.getCurrentIndex() != -1)
                    text = nowPlayingText( this.playlist.getCurrentItem());

                // With nothing to share, the message names the app instead.
                if ( text.length() == 0) text = getString( R.string.listening_to, AppInfo.getAppName( this, appNameResId));

                Intent intent = new Intent( Intent.ACTION_SEND);
                intent.setType( "text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity( intent);
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items go to the superclass, and its true result is returned. Otherwise handled
        // is returned, which is false for an item that neither side handled.
        if ( !handled && super.onOptionsItemSelected( item))
            return true;

        return handled;
    }

    @Override public void onItemClick( int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if ( position < 0) return;

        playTrack( position);
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back with
     * getItemId, and its group id selects the action. The ringtone entry is offered only on
     * devices with a phone radio.
     */
    @Override public void onCreateItemContextMenu( ContextMenu menu, int position) {

        if ( this.playlist == null || !this.playlist.isValidIndex( position)) return;

        AudioItem item = this.playlist.getItem( position);

        if ( item != null) {
            menu.setHeaderTitle( item.title);
            menu.add( kTrackInfoGroupId, position, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle( R.string.audio_context_menu_title);

        if ( this.ringtoneEnabled && hasTelephony())
            menu.add( kRingtoneGroupId, position, 0, R.string.audio_context_menu_ringtone);

        if ( this.notificationSoundEnabled)
            menu.add( kNotificationSoundGroupId, position, 0, R.string.audio_context_menu_notification_sound);

        if ( this.alarmSoundEnabled)
            menu.add( kAlarmSoundGroupId, position, 0, R.string.audio_context_menu_alarm_sound);

        if ( this.shareEnabled)
            menu.add( kShareGroupId, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id and uses the item id as the playlist index. An id of -1 and
     * unknown groups go to the superclass, and almost every branch reports the event as consumed.
     */
    @Override public boolean onContextItemSelected( MenuItem item) {
        int itemIndex = item.getItemId();

        if ( itemIndex == -1) return super.onContextItemSelected( item);

        final int groupId = item.getGroupId();

        Intent intent = null;

        switch ( groupId) {
            // Stores the item and opens the progress dialog, whose onPrepareDialog starts the
            // actual lookup.
            case kTrackInfoGroupId:

                if ( this.playlist != null) {
                    final AudioItem trackInfoItem = this.playlist.getItem( itemIndex);

                    if ( trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        this.gettingTrackInfoItem = trackInfoItem;
                        showDialog( kGettingTrackInfo);
                    }
                }
                return true;
            // System settings write access is checked first, on API 23 and later. Then the storage
            // permission flow runs, and only after both does setAsSound start the service.
            case kRingtoneGroupId:
                if ( this.ringtoneEnabled) {
                    if ( canWriteSettings())
                        applySoundWithPermission( kWriteExtStorageForRingtone, itemIndex);
                    else
                        requestWriteSettingsPermission( kWriteExtStorageForRingtone, itemIndex);
                }
                return true;
            case kNotificationSoundGroupId:
                if ( this.notificationSoundEnabled) {
                    if ( canWriteSettings())
                        applySoundWithPermission( kWriteExtStorageForNotificationSound, itemIndex);
                    else
                        requestWriteSettingsPermission( kWriteExtStorageForNotificationSound, itemIndex);
                }
                return true;
            case kAlarmSoundGroupId:
                if ( this.alarmSoundEnabled) {
                    if ( canWriteSettings())
                        applySoundWithPermission( kWriteExtStorageForAlarmSound, itemIndex);
                    else
                        requestWriteSettingsPermission( kWriteExtStorageForAlarmSound, itemIndex);
                }
                return true;
            case kShareGroupId:
                if ( this.shareEnabled) {
                    if ( this.playlist == null) {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    final AudioItem shareItem = this.playlist.getItem( itemIndex);

                    if ( shareItem == null) {
                        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    String text = nowPlayingText( shareItem);
                    if ( text.length() == 0)
                        text = getString( R.string.listening_to, AppInfo.getAppName( this, appNameResId));

                    intent = new Intent( Intent.ACTION_SEND);
                    intent.setType( "text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);

                    if ( intent != null) {
                        startActivity( intent);
                        return true;
                    }
                }
                return true;
            // Queues a download that starts playback when it finishes. The PendingIntent carries
            // the track index, playlist id, manager prefix, optional title and a nested
            // PendingIntent that asks the manager to load the saved playlist.
            case kCacheAutoPlay:
                if ( this.playlist != null) {
                    final AudioItem cacheItem = this.playlist.getItem(itemIndex);

                    if ( cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // PendingIntent matching ignores extras, so without distinct codes a
                        // previous PendingIntent with the same action could be matched instead.
                        int requestCode = RequestCodes.next();

                        Playlist cachePlaylist = this.playlist;
                        String trackTitle = cacheItem.title;

                        Intent activityIntent = new Intent( "net.mivorio.dev715649.app992346.audio.action.PLAY", null, this, AudioService.class);
                        activityIntent.putExtra( "net.mivorio.dev715649.app992346.extra.TRACK_INDEX", itemIndex);
                        activityIntent.putExtra( "net.mivorio.dev715649.app992346.extra.PLAYER_TYPE", 0);

                        if ( cachePlaylist != null)
                            activityIntent.putExtra( "net.mivorio.dev715649.app992346.extra.PLAYLIST_ID", cachePlaylist.id);
                        activityIntent.putExtra( "net.mivorio.dev715649.app992346.extra.PLAYLIST_MANAGER_PREFIX", Audio549866_PlaylistManager.getActionPrefix());
                        if ( trackTitle != null && !trackTitle.isEmpty()) activityIntent.putExtra( "net.mivorio.dev715649.app992346.extra.TITLE", trackTitle);

                        Intent managerLoadIntent = Audio549866_PlaylistManager.createLoadIntent( this, "Audio549866_playlist.json");
                        activityIntent.putExtra( "net.mivorio.dev715649.app992346.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), managerLoadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService( this, requestCode, activityIntent, 0);
                        if ( playIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent with the autoplay extras.
                            if ( this.audioCacheService != null) {
                                this.audioCacheService.download( cacheItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent( "net.mivorio.dev715649.app992346.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra( "net.mivorio.dev715649.app992346.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra( "net.mivorio.dev715649.app992346.extra.AUTOPLAY", true);
                                intent.putExtra( "net.mivorio.dev715649.app992346.extra.AUTOPLAY_INTENT", playIntent);
                                startService( intent);
                            }
                        } else {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        break;
                    }
                }
                return true;
            // Downloads without auto-play, either directly or through a DOWNLOAD intent when the
            // cache service is not bound. Live streams and items that are not downloadable are
            // skipped.
            case kCacheStream:
                if ( this.playlist != null) {
                    final AudioItem cacheItem = this.playlist.getItem( itemIndex);

                    if ( cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if ( this.audioCacheService != null) {
                            this.audioCacheService.download( cacheItem.uri);
                            return true;
                        }

                        intent = new Intent( "net.mivorio.dev715649.app992346.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra( "net.mivorio.dev715649.app992346.extra.FROM_URI", cacheItem.uri);
                        intent.putExtra( "net.mivorio.dev715649.app992346.extra.AUTOPLAY", false);
                        startService( intent);
                        return true;
                    }
                }
                return true;
            // Cancelling requires a bound cache service. With no binding the selection is only
            // consumed.
            case kCacheClear:
                if ( this.playlist != null && this.audioCacheService != null) {
                    final AudioItem cacheItem = this.playlist.getItem( itemIndex);

                    if ( cacheItem != null) {
                        this.audioCacheService.cancelDownload( cacheItem.uri);
                        return true;
                    }
                }
                return true;
            // Both entries start the chosen track at once.
            case kPlaylistPlay:
            case kPlaylistPlayNext:
                playTrack( itemIndex);
                break;
            // Pauses only when the service is playing this playlist and the chosen row is its
            // current track, so pausing another row has no effect.
            case kPlaylistPause:
                if ( this.audioService != null && this.playlist != null
                        && this.playlist.sameAs( this.audioService.getPlaylist()) && this.playlist.isCurrentIndex( itemIndex)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setPendingResume( false);
                    intent = new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService( intent);
                }
                return true;
            case kPlaylistStop:
                if ( this.audioService != null && this.playlist != null
                        && this.playlist.sameAs( this.audioService.getPlaylist()) && this.playlist.isCurrentIndex( itemIndex)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setPendingResume( false);
                    intent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            // Resets the stored progress of the item to 0. For the current track of the playing
            // playlist it also seeks to 0. The list is redrawn when something changed.
            case kPlaylistDelete:

                if ( this.audioService != null && this.playlist != null) {
                    boolean changed = false;

                    boolean currentPlaylist = this.playlist.sameAs( this.audioService.getPlaylist());

                    if ( currentPlaylist && this.playlist.isCurrentIndex( itemIndex)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setPendingResume( false);
                        this.audioService.seekTo( 0);

                        if ( this.audioCacheService != null)
                            this.audioCacheService.setItemProgress( this.playlist.getUrl( itemIndex), 0);

                        changed = true;
                    } else if ( this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress( this.playlist.getUrl( itemIndex), 0);
                        changed = true;
                    }

                    if ( changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if ( adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case kCacheDelete:
                if ( this.playlist != null) {
                    final AudioItem cacheItem = this.playlist.getItem( itemIndex);

                    if ( cacheItem != null) {
                        if ( this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache( cacheItem.uri);
                            return true;
                        }

                        intent = new Intent( "net.mivorio.dev715649.app992346.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra( "net.mivorio.dev715649.app992346.extra.FROM_URI", cacheItem.uri);
                        startService( intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected( item);
        }

        return true;
    }

    @Override public void onClick( View v) {
        if ( v == null) return;

        int id = v.getId();

        // Hands the playlist to the service before asking it to play, so the service plays this
        // list. A null playlist sends index 0.
        if ( id == R.id.play) {

            if ( this.audioService != null) {
                this.audioService.setPlaylist( this.playlist);
                this.audioService.errorCount = 0;

                Intent serviceIntent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;

                serviceIntent.putExtra( "net.mivorio.dev715649.app992346.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra( "net.mivorio.dev715649.app992346.extra.PLAYER_TYPE", 0);

                startService( serviceIntent);

            }
        } else if ( id == R.id.pause) {

            if ( this.audioService != null) {
                Intent pauseIntent = new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService( pauseIntent);
            }
        } else if ( id == R.id.stop) {

            if ( this.audioService != null) {
                Intent stopIntent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService( stopIntent);
            }
        } else if ( id == R.id.prev) {

            // When the service is playing this playlist it moves the track. Otherwise only the
            // playlist's current index moves and the rows are redrawn, without playback.
            if ( isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent( this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                startService( prevIntent);
            } else if ( this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if ( id == R.id.next) {

            if ( isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent( this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService( nextIntent);
            } else if ( this.playlist != null) {
                this.playlist.next( Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if ( id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            Playlist.PlayOrder playOrder = getShuffleMode();

            if ( playOrder == Playlist.PlayOrder.SEQUENTIAL)
                setPlaylistMode( Playlist.PlayOrder.SHUFFLE, getString( R.string.audio_shuffle_is_on));
            else
                setPlaylistMode( Playlist.PlayOrder.SEQUENTIAL, getString( R.string.audio_shuffle_is_off));
        } else if ( id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch ( getRepeatMode()) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState and the
     * receivers still see the latest text. The view lookup is cached until onStop clears it.
     */
    private void setTrackTitle( String title) {
        this.statusText = title;

        if ( this.trackTitleView == null)
            this.trackTitleView = (TextView)findViewById( R.id.track_title);

        if ( this.trackTitleView != null)
            this.trackTitleView.setText( title);
    }

    /**
     * The view is looked up lazily and cached, and nothing is done when the layout lacks it.
     */
    private void setTimeCurrent( String time) {
        if ( this.timeCurrentView == null)
            this.timeCurrentView = (TextView)findViewById( R.id.time_current);

        if ( this.timeCurrentView != null)
            this.timeCurrentView.setText( time);
    }

    private void setTimeTotal( String time) {
        if ( this.timeTotalView == null)
            this.timeTotalView = (TextView)findViewById( R.id.time_total);

        if ( this.timeTotalView != null)
            this.timeTotalView.setText( time);
    }

    /**
     * Reconciles the cache service's records with the files on disk and the player state, for
     * every item of the playlist. It reads activity fields from a background thread, and its
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio549866 activity;

        @Override protected Object doInBackground(Object[] objects) {
            boolean changed = false;

            if ( this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean enableCaching = CachePolicy.isCacheEnabled();
                boolean autoQueue = CachePolicy.isDownloadEnabled();

                // With an audio service, play state is also synced. Without one, only the
                // file-based reconciliation in the else branch runs.
                if ( this.activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = this.activity.playlist.sameAs( this.activity.audioService.getPlaylist());

                    // For a playlist the service is not playing, AudioItem.empty() is the
                    // comparison item for matches.
                    AudioItem currentTrack = isPlayingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = this.activity.playlist.size();

                    for ( int i = 0; i < numTracks; ++i) {
                        if ( isCancelled()) break;

                        AudioItem item = this.activity.playlist.getItem( i);

                        if ( item == null) continue;

                        String fromUri = item.uri;
                        boolean isCurrentTrack = item.matches( currentTrack);

                        if ( this.activity.audioCacheService.isTracked( fromUri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem( fromUri);

                            if ( cacheItem.cached) {
                                // Disabled caching counts as a missing file. With enableCaching
                                // false, noCacheFile is true whether the file exists or not, so
                                // the item is unmarked.
                                boolean noCacheFile = !( enableCaching && this.activity.hasCacheFile( cacheItem.fileName));

                                if ( noCacheFile) {
                                    this.activity.audioCacheService.setCacheMarked( fromUri, false);
                                    changed = true;
                                }
                            } else {
                                // A record marked DOWNLOADED but not cached is reset to NONE when
                                // its file is gone, or marked cached when the file is present.
                                if ( cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean noCacheFile = !( enableCaching && this.activity.hasCacheFile( cacheItem.fileName));

                                    if ( noCacheFile)
                                        this.activity.audioCacheService.setItemState( fromUri, CacheItem.CacheItemState.NONE);
                                    else
                                        this.activity.audioCacheService.setCacheMarked( fromUri, true);

                                    changed = true;
                                }
                            }

                            CacheItem.CacheItemState state = cacheItem.state;

                            // With downloads enabled, queued items are handed to the cache
                            // service. A record left as PLAYING or STREAMING for a track that is
                            // not current is set to STOPPED.
                            if ( autoQueue && state == CacheItem.CacheItemState.QUEUED) {
                                if ( item.isDownloadable() && !item.type.isLiveStream())
                                    this.activity.audioCacheService.download( item.uri);
                            } else if ( ( state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && ( !isPlayingCurrentPlaylist || !isCurrentTrack)) {
                                this.activity.audioCacheService.setItemState( fromUri, CacheItem.CacheItemState.STOPPED);
                                changed = true;
                            }
                        }

                        // Only the current track of the playing playlist continues past this point
                        // to receive the live player state.
                        if ( !isPlayingCurrentPlaylist || !isCurrentTrack) continue;

                        if ( this.activity.audioService.isPlaying()) {
                            if ( this.activity.audioService.isStreaming()) {
                                this.activity.audioCacheService.setItemState( fromUri, CacheItem.CacheItemState.STREAMING);
                                changed = true;
                            } else {
                                this.activity.audioCacheService.setItemState(fromUri, CacheItem.CacheItemState.PLAYING);
                                changed = true;
                            }
                        } else if ( this.activity.audioService.isPaused()) {
                            this.activity.audioCacheService.setItemState( fromUri, CacheItem.CacheItemState.PAUSED);
                            changed = true;
                        }
                    }
                } else {
                    int numTracks = this.activity.playlist.size();

                    for (int i = 0; i < numTracks; ++i) {
                        if ( isCancelled()) break;

                        AudioItem item = this.activity.playlist.getItem(i);

                        if ( item == null) continue;

                        String fromUri = item.uri;

                        if( this.activity.audioCacheService.isTracked( fromUri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem( fromUri);

                            if ( cacheItem.cached) {
                                boolean noCacheFile = !( enableCaching && this.activity.hasCacheFile( cacheItem.fileName));

                                if ( noCacheFile) {
                                    this.activity.audioCacheService.setCacheMarked( fromUri, false);
                                    changed = true;
                                }
                            } else {
                                if ( cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean noCacheFile = !( enableCaching && this.activity.hasCacheFile( cacheItem.fileName));

                                    if ( noCacheFile)
                                        this.activity.audioCacheService.setItemState( fromUri, CacheItem.CacheItemState.NONE);
                                    else
                                        this.activity.audioCacheService.setCacheMarked( fromUri, true);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean( changed);
        }

        /**
         * The list is redrawn only when the pass changed something and was not cancelled. onStop
         * cancels the task and leaves the list untouched.
         */
        @Override protected void onPostExecute( Object result) {
            Boolean changed = (Boolean)result;

            if ( !isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if ( adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override protected void onCancelled() {}
    }

    /**
     * Mirrors the audio service's broadcasts into the control bar and the list. Every broadcast is
     * ignored while the service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ( !Audio549866.this.isPlayingCurrentPlaylist()) return;

            if ( "net.mivorio.dev715649.app992346.broadcast.STATE_CHANGED".equals( action)) {
                // The STATE extra must hold the name of a PlayerState constant. Enum.valueOf
                // throws for null or for an unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf( intent.getStringExtra( "net.mivorio.dev715649.app992346.extra.STATE"));
                intent.getIntExtra( "net.mivorio.dev715649.app992346.extra.PLAYER_TYPE", 0);

                switch ( state) {
                    // Preparing shows the pause button and resets the seek bar to 0:00 ahead of
                    // playback. Stopped also clears the title unless it already shows the no_track
                    // placeholder.
                    case Preparing:

                        if ( Audio549866.this.audioService != null)
                            Audio549866.this.setTrackTitle( Audio549866.this.audioService.getNowPlayingText());

                        Audio549866.this.updatePlayPauseButtons( true);
                        Audio549866.this.resetBlink();

                        if ( Audio549866.this.seekBar != null)
                            Audio549866.this.seekBar.setProgress(0);
                        Audio549866.this.setTimeCurrent( "0:00");
                        break;
                    case Stopped:

                        if ( Audio549866.this.seekBar == null)
                            Audio549866.this.seekBar = (SeekBar)Audio549866.this.findViewById( R.id.seekbar);

                        if ( Audio549866.this.seekBar != null)
                            Audio549866.this.seekBar.setProgress(0);
                        Audio549866.this.setTimeCurrent( "0:00");
                        Audio549866.this.updatePlayPauseButtons( false);
                        Audio549866.this.resetBlink();

                        if ( Audio549866.this.statusText != null && !Audio549866.this.statusText.equals( Audio549866.this.getString( R.string.no_track)))
                            Audio549866.this.setTrackTitle("");
                        break;
                    case Playing:
                        Audio549866.this.updatePlayerUi();
                        Audio549866.this.updatePlayPauseButtons( true);
                        Audio549866.this.resetBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time. The other
                    // states call resetBlink to stop the blinking.
                    case Paused:
                        Audio549866.this.updatePlayPauseButtons( false);

                        if ( Audio549866.this.blinkTimer != null)
                            Audio549866.this.blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so each one can show its play state.
                RecyclerView.Adapter adapter = Audio549866.this.recyclerView.getAdapter();
                if ( adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ( "net.mivorio.dev715649.app992346.broadcast.POSITION_CHANGED".equals( action)) {
                if ( Audio549866.this.seekBar != null) {
                    int position = intent.getIntExtra( "net.mivorio.dev715649.app992346.extra.SEEK_POSITION", 0);

                    Audio549866.this.seekBar.setProgress(position);
                    Audio549866.this.setTimeCurrent( TimeFormat.format( position));
                }
            } else if ( "net.mivorio.dev715649.app992346.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action)) {
                String text = intent.getStringExtra( "net.mivorio.dev715649.app992346.extra.NOW_PLAYING_TEXT");

                // Empty text shows the placeholder. While stopped, new text clears a title that is
                // not the placeholder, so a stopped player does not show stale track text.
                if (text == null || text.length() == 0)
                    text = Audio549866.this.getString(R.string.no_track);
                else if ( Audio549866.this.audioService != null && Audio549866.this.audioService.getState() == AudioService.PlayerState.Stopped &&
                                  Audio549866.this.statusText != null && !Audio549866.this.statusText.equals(Audio549866.this.getString(R.string.no_track)))
                    text = "";

                Audio549866.this.setTrackTitle(text);
            } else if ( "net.mivorio.dev715649.app992346.broadcast.TRACK_CHANGED".equals( action)) {
            } else if ( "net.mivorio.dev715649.app992346.broadcast.ERROR".equals( action)) {
                String text = intent.getStringExtra( "net.mivorio.dev715649.app992346.extra.ERROR_MESSAGE");

                if ( text != null)
                    Audio549866.this.setTrackTitle(text);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Applies playlists produced by the manager. For both LOADED and EXPANDED it keeps the stored
     * shuffle and repeat modes and syncs the current track with the service before redrawing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive( Context context, Intent intent) {
            final String action = intent.getAction();

            if ( "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action)) {
                // Computed before this.playlist is replaced, because it compares the service's
                // playlist with the old one. It is true when a bound service holds no playlist or
                // holds the one shown until now.
                boolean wasSamePlaylist = Audio549866.this.audioService != null && ( Audio549866.this.audioService.getPlaylist() == null || Audio549866.this.audioService.getPlaylist().sameAs( Audio549866.this.playlist));
                Playlist.RepeatMode repeatMode = Audio549866.this.getRepeatMode();
                Playlist.PlayOrder playOrder = Audio549866.this.getShuffleMode();

                Playlist playlist = Audio549866_PlaylistManager.getCurrentPlaylist();

                if ( playlist != null) {
                    Audio549866.this.playlist = playlist;
                    Audio549866.this.playlist.repeatMode = repeatMode;
                    Audio549866.this.playlist.playOrder = playOrder;

                    Audio549866.this.syncWithServicePlaylist( Audio549866.this.playlist);
                    Audio549866.this.refreshList();
                    Audio549866.this.updateShuffleIndicator( Audio549866.this.getShuffleMode());
                    Audio549866.this.updateRepeatIndicator( Audio549866.this.getRepeatMode());

                    // A loaded playlist is saved straight back to the manager. The expand path
                    // saves itself through SAVE_AFTER_EXPANDING.
                    Audio549866.this.savePlaylistToService();

                    if ( wasSamePlaylist) {
                        Audio549866.this.audioService.setPlaylist( Audio549866.this.playlist);
                        Audio549866.this.audioService.errorCount = 0;
                    }

                    Audio549866.this.updatePlayerUi();

                    if ( Audio549866.this.audioService != null && Audio549866.this.isPlayingCurrentPlaylist() && Audio549866.this.audioService.getState() == AudioService.PlayerState.Paused && Audio549866.this.blinkTimer != null)
                        Audio549866.this.blinkTimer.start();
                }
            } else if ( "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action)) {
                // When nothing could be loaded, the playlist is built by expanding the resource
                // arrays.
                Audio549866.this.expandPlaylist();
            } else if ( "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action)) {
                boolean wasSamePlaylist = Audio549866.this.audioService != null && ( Audio549866.this.audioService.getPlaylist() == null || Audio549866.this.audioService.getPlaylist().sameAs( Audio549866.this.playlist));
                Playlist.RepeatMode repeatMode = Audio549866.this.getRepeatMode();
                Playlist.PlayOrder playOrder = Audio549866.this.getShuffleMode();

                Playlist playlist = Audio549866_PlaylistManager.getCurrentPlaylist();

                if ( playlist != null) {
                    Audio549866.this.playlist = playlist;
                    Audio549866.this.playlist.repeatMode = repeatMode;
                    Audio549866.this.playlist.playOrder = playOrder;

                    Audio549866.this.syncWithServicePlaylist( Audio549866.this.playlist);
                    Audio549866.this.refreshList();
                    Audio549866.this.updateShuffleIndicator( Audio549866.this.getShuffleMode());
                    Audio549866.this.updateRepeatIndicator( Audio549866.this.getRepeatMode());

                    if ( wasSamePlaylist) {
                        Audio549866.this.audioService.setPlaylist( Audio549866.this.playlist);
                        Audio549866.this.audioService.errorCount = 0;
                    }
                }

                // Stops the spinner even when no playlist came back.
                Audio549866.this.stopRefreshAnimation();
            } else if ( "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action)) {
            } else if ( "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.broadcast.ERROR".equals( action)) {
                // The STATUS extra holds a PlaylistStatus name. Of the error statuses, only
                // ERROR_EXPANDING affects the UI, by stopping the refresh spinner.
                String text = intent.getStringExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.STATUS");

                if ( text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf( text);
                    switch ( status) {
                        case ERROR_SAVING: break;
                        case ERROR_EXPANDING:
                            Audio549866.this.stopRefreshAnimation();
                            break;
                        case ERROR_LOADING: break;
                        default: break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive( Context context, Intent intent) {
            final String action = intent.getAction();

            if ( "net.mivorio.dev715649.app992346.SetRingtoneService.RINGTONE_SET".equals( action)) {
            } else if ( "net.mivorio.dev715649.app992346.SetRingtoneService.ERROR".equals( action)) {
            }
        }
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Created while the activity is built on the main thread, so posted runnables run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Stores the service, refreshes the UI and resumes blinking if this playlist is paused. It
        // then makes this playlist and the service's playlist agree. An empty service receives
        // this playlist; a service already holding the same playlist has its instance adopted, so
        // both share one current index.
        @Override public void onServiceConnected( ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio549866.this.audioService = (AudioService)binder.reference.get();
            Audio549866.this.serviceBound = true;

            Audio549866.this.updatePlayerUi();

            if ( Audio549866.this.audioService != null && Audio549866.this.isPlayingCurrentPlaylist() && Audio549866.this.audioService.getState() == AudioService.PlayerState.Paused && Audio549866.this.blinkTimer != null)
                Audio549866.this.blinkTimer.start();

            if ( Audio549866.this.playlist != null && Audio549866.this.audioService != null) {
                Playlist playlist = Audio549866.this.audioService.getPlaylist();

                if ( playlist == null || playlist.size() == 0) {
                    Audio549866.this.audioService.setPlaylist( Audio549866.this.playlist);
                    Audio549866.this.audioService.errorCount = 0;
                    Audio549866.this.audioService.setPendingResume( false);
                } else if (Audio549866.this.playlist.sameAs( playlist)) {
                    Audio549866.this.playlist = playlist;
                    Audio549866.this.audioService.errorCount = 0;
                    Audio549866.this.audioService.setPendingResume( false);

                    PlaylistAdapter adapter = (PlaylistAdapter)Audio549866.this.recyclerView.getAdapter();
                    if ( adapter != null)
                        adapter.setPlaylist( playlist);
                }

                // An explicit auto-play track takes priority over autoPlayPending, which plays the
                // first track. Both are cleared once played.
                if ( Audio549866.this.autoPlayTrack >= 0) {
                    Audio549866.this.playTrack( Audio549866.this.autoPlayTrack);
                    Audio549866.this.autoPlayTrack = -1;
                    Audio549866.this.autoPlayPending = false;
                } else if ( Audio549866.this.autoPlayPending) {
                    Audio549866.this.playTrack( 0);
                    Audio549866.this.autoPlayPending = false;
                }
            }

            Audio549866.this.updateShuffleIndicator( Audio549866.this.getShuffleMode());
            Audio549866.this.updateRepeatIndicator( Audio549866.this.getRepeatMode());
        }

        // Only the flag is cleared. The audioService reference stays set until a new connection
        // replaces it.
        @Override public void onServiceDisconnected( ComponentName name) {
            Audio549866.this.serviceBound = false;
        }
    };
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // First switches the service to the shared "audio_cache.dat" file, then merges this
        // activity's kCacheFile into it. This order means the merge lands in the shared file.
        @Override public void onServiceConnected( ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio549866.this.audioCacheService = (AudioCacheService) binder.reference.get();
            Audio549866.this.cacheServiceBound = true;
            Audio549866.this.audioCacheService.switchCacheFile( "audio_cache.dat");
            Audio549866.this.audioCacheService.mergeCacheFile( Audio549866.kCacheFile);
        }

        @Override public void onServiceDisconnected( ComponentName name) {
            Audio549866.this.cacheServiceBound = false;
            Audio549866.this.boundServiceInfo = null;
        }
    };
    private BoundServiceInfo boundServiceInfo;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Managed dialog ids, used with showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int kShowTrackInfo = 2;
    static final int kGettingTrackInfo = 3;
    /**
     * Context-menu group ids. The item id of each entry carries the row position.
     */
    private static final int kTrackInfoGroupId = 6;
    private static final int kRingtoneGroupId = 1;
    private static final int kNotificationSoundGroupId = 2;
    private static final int kAlarmSoundGroupId = 3;
    private static final int kShareGroupId = 4;
    private static final int kCacheAutoPlay = 11;
    private static final int kCacheStream = 12;
    private static final int kCacheClear = 13;
    private static final int kPlaylistPlay = 14;
    private static final int kPlaylistPlayNext = 15;
    private static final int kPlaylistPause = 16;
    private static final int kPlaylistStop = 17;
    private static final int kPlaylistDelete = 18;
    private static final int kCacheDelete = 19;
    /**
     * Request codes for the storage permission. onRequestPermissionsResult and
     * applySoundWithPermission map each code to the matching sound type.
     */
    private static final int kWriteExtStorageForRingtone = 1;
    private static final int kWriteExtStorageForNotificationSound = 2;
    private static final int kWriteExtStorageForAlarmSound = 3;
    /**
     * Sound types sent to SetRingtoneService as RINGTONE_TYPE. getSoundTypeName accepts only these
     * three values.
     */
    private static final int kRingtoneTypeCall = 1;
    private static final int kRingtoneTypeNotification = 2;
    private static final int kRingtoneTypeAlarm = 4;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int requestCodeWriteSettings = 50;
    private static final String kCacheFile = "Audio549866_cache.dat";
    /**
     * The lookup task now running. The progress dialog's cancel listener cancels it.
     */
    ControlTask trackInfoTask;
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoAlbum;
    AudioItem gettingTrackInfoItem;
    /**
     * Uri of the live stream whose last lookup returned nothing. isNewHtml compares against it,
     * and it is kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    int appNameResId = -1;
    private String statusText;
    private View trackInfoView;
    /**
     * True while the info dialog is open. It is saved so that a recreated activity reloads with a
     * max age of 0.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    private boolean autoPlayPending;
    /**
     * Track index requested by the launching intent, or -1 for none.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean playlistExpandable;
    /**
     * The sound request waiting for a permission or settings result. Both fields are -1 when none
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was requested before the refresh menu item existed.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private PlaybackType playbackType = PlaybackType.STREAM;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Starting tints only. applyToolbarTint in onCreate replaces both.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    // toggles the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        // Each tick flips the current-time view. blinkVisible starts false, so the first tick
        // hides the view and the next shows it again.
        @Override public void run() {
            if ( timeCurrentView != null) {
                timeCurrentView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Both closing paths clear showingTrackInfo, so a later recreation does not treat the dialog
     * as open.
     */
    private final DialogInterface.OnClickListener closeTrackInfo = new DialogInterface.OnClickListener() {
        @Override public void onClick( DialogInterface dialogInterface, int whichButton) {
            showingTrackInfo = false;
        }
    };
    private final DialogInterface.OnCancelListener cancelTrackInfo = new DialogInterface.OnCancelListener() {
        @Override public void onCancel( DialogInterface dialogInterface) {
            showingTrackInfo = false;
        }
    };

    /**
     * Reads REPEAT_MODE, defaulting to OFF when nothing is stored. The playlist and service
     * fallbacks apply only when no preferences object is returned. Enum.valueOf throws for a
     * stored name that matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPreferences();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if ( mode == null) {
            if ( this.playlist != null)
                mode = this.playlist.repeatMode;
            else if ( this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlayOrder getShuffleMode() {
        SharedPreferences prefs = getPreferences();
        Playlist.PlayOrder mode = prefs != null ? Playlist.PlayOrder.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())) : null;

        if ( mode == null) {
            if ( this.playlist != null)
                mode = this.playlist.playOrder;
            else if ( this.audioService != null)
                mode = this.audioService.getPlayOrder();
            else
                mode = Playlist.PlayOrder.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * This named file holds the shuffle and repeat modes. The list position uses
     * Activity.getPreferences(int) instead, a different file kept per activity.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences( "net.mivorio.dev715649.app992346.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and persists
     * the choice. commit writes synchronously. An empty or null toastText shows no toast.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toastText) {
        if ( this.audioService != null) this.audioService.setRepeatMode( mode);

        if ( this.playlist != null) this.playlist.repeatMode = mode;

        updateRepeatIndicator( mode);

        SharedPreferences prefs = getPreferences();

        if ( prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null) {
                editor.putString( "REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0)
            showToast( toastText);
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the active tint. The final colour filter applies the
     * chosen tint.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode mode) {
        final ImageView imgView = (ImageView) findViewById(R.id.indicator_repeat);

        if ( imgView != null) {
            int tintColor;

            switch ( mode) {
                case OFF:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = this.inactiveTint;

                    break;
                case ONE_TRACK:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = this.activeTint;

                    break;
                case ALL_TRACKS:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter( ThemeUtils.getColor( this, R.attr.colorPrimary));
                    tintColor = this.activeTint;

                    break;
                default:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

                    return;
            }

            imgView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling the local playlist reorders it immediately. The service's playlist is reshuffled
     * only when hasSameItems reports that it differs from the local one, or when there is no local
     * playlist.
     */
    private void setPlaylistMode( Playlist.PlayOrder mode, String toastText) {
        if ( this.playlist != null) {
            this.playlist.playOrder = mode;

            if ( mode == Playlist.PlayOrder.SHUFFLE)
                this.playlist.shuffle();
        }

        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;

        if ( playlist != null) {
            playlist.playOrder = mode;

            if (mode == Playlist.PlayOrder.SHUFFLE && (this.playlist != null ? !playlist.hasSameItems( this.playlist) : true))
                playlist.shuffle();
        }

        updateShuffleIndicator( mode);

        SharedPreferences prefs = getPreferences();

        if ( prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null) {
                editor.putString( "PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0)
            showToast( toastText);
    }

    /**
     * SHUFFLE keeps the current drawable and changes only the tint. SEQUENTIAL resets the icon and
     * dims it.
     */
    private void updateShuffleIndicator( Playlist.PlayOrder mode) {
        ImageButton imgView = (ImageButton)findViewById( R.id.indicator_shuffle);

        if ( imgView != null) {
            int color;

            switch ( mode) {
                case SEQUENTIAL:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveTint;

                    break;
                case SHUFFLE:
                    color = this.activeTint;

                    break;
                default:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

                    return;
            }

            imgView.setColorFilter( color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Moves the playlist cursor, then starts the service on that index. It needs both an adapter
     * item at the index and a service reference; otherwise only the cursor moves.
     */
    private void playTrack( int index) {

        if ( this.playlist != null)
            this.playlist.setCurrentIndex( index);

        AudioItem item;

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist, so an index outside the
        // adapter's range plays nothing.
        item = adapter != null ? adapter.getItem( index) : null;

        if ( item != null && this.audioService != null) {
            this.audioService.setPlaylist( this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setPendingResume( false);

            Intent serviceIntent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra( "net.mivorio.dev715649.app992346.extra.TRACK_INDEX", index);

            startService( serviceIntent);

            // The title view cache is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // Without a live binding the play intent is also used to bind, and onServiceConnected
            // then refreshes the UI. A bound service is refreshed at once.
            if ( !this.serviceBound) {
                this.serviceBinding = true;
                bindService( serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }

    // Keeps the current track position when the service already plays an equivalent playlist.
    private void syncWithServicePlaylist( Playlist playlist) {
        // Nothing is done without a service or a playlist.
        if ( this.audioService == null || playlist == null) return;

        Playlist servicePlaylist = this.audioService.getPlaylist();

        if ( servicePlaylist != null) {
            Playlist.syncMarker();

            // When the service's playlist does not match this.playlist but is the same playlist,
            // its current index is carried over. If that index no longer points at the service's
            // current item, the item is searched by identity, then by uri. A playlist that is not
            // the same returns at once, without being handed to the service.
            if ( !servicePlaylist.matches( this.playlist)) {
                if ( !servicePlaylist.sameAs( playlist))
                    return;

                int index = servicePlaylist.getCurrentIndex();

                if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index), this.audioService.getCurrentItem())) {
                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if ( currentItem != null) {
                        index = playlist.indexOf( currentItem);

                        if ( index == -1)
                            index = playlist.indexOf( currentItem.uri);
                    } else
                        index = -1;
                }

                // For example, a service at index 3 whose current item now sits at 5 moves the
                // cursor to 5. When no index is found the result is -1, which is invalid, so the
                // cursor is left as it was.
                if ( playlist.isValidIndex( index))
                    playlist.setCurrentIndex( index);
            }

            playlist.playerState = this.audioService.getState();
        }

        this.audioService.setPlaylist( playlist);
        this.audioService.errorCount = 0;
    }

    /**
     * The playlist is handed over through setCurrentPlaylist and the SAVE intent names the JSON
     * file.
     */
    private void savePlaylistToService() {
        Intent saveIntent = new Intent( "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.action.SAVE", null, this, Audio549866_PlaylistManager.class);
        saveIntent.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILENAME", "Audio549866_playlist.json");
        Audio549866_PlaylistManager.setCurrentPlaylist( this.playlist);
        startService( saveIntent);
    }

    /**
     * maxAgeForExpand is forwarded to the manager unchanged. Callers pass either
     * PLAYLIST_MAX_AGE_MILLISECS or 0.
     */
    private void loadPlaylist( long maxAgeForExpand) {
        Intent loadIntent = new Intent( "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.action.LOAD", null, this, Audio549866_PlaylistManager.class);
        loadIntent.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILENAME", "Audio549866_playlist.json");

        loadIntent.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeForExpand);

        startService( loadIntent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the name, id and stored modes, and sends
     * the resource array ids for it to fill in. The result arrives as PLAYLIST_EXPANDED. The
     * spinner runs until that broadcast, an ERROR_EXPANDING broadcast or onStop.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent( "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549866_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this);
        builder.name = "Audio549866/playlist_992346_715649_549866";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio549866_PlaylistManager.setCurrentPlaylist( builder.build());
        expandIntent.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549866_track_files);
        expandIntent.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549866_track_titles);
        expandIntent.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549866_track_descriptions);
        expandIntent.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549866_track_types);
        expandIntent.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILENAME", "Audio549866_playlist.json");
        expandIntent.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService( expandIntent);

        startRefreshAnimation();
    }

    private void savePlaylistPosition() {
        if ( this.layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if ( topIndex == -1)
                topIndex = 0;

            SharedPreferences prefs = getPreferences( MODE_PRIVATE);

            if ( prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt( "listIndex", topIndex);

                    // The player state and current track are saved only when a playlist exists,
                    // while the scroll index is saved in every case.
                    if ( this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. Then it scrolls to the
     * saved row and handles any pending auto-play.
     */
    private void refreshList( ) {
        if ( this.recyclerView == null) return;

        if ( this.recyclerView.getAdapter() == null)
            this.recyclerView.setAdapter( new PlaylistAdapter( this, this, this, this.playlist, R.layout.audio_list_row_audio549866));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

            if ( adapter != null)
                adapter.setPlaylist( this.playlist);
        }

        SharedPreferences prefs = getPreferences( MODE_PRIVATE);
        if ( prefs != null) {
            final int topIndex = prefs.getInt( "listIndex", 0);

            if ( layoutManager != null)
                layoutManager.scrollToPosition( topIndex);
        }

        if ( this.playlist != null && this.audioService != null) {
            boolean samePlaylist;

            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist. For example, a requested track 2 while this same playlist is paused plays
            // nothing, yet the request is still cleared.
            if ( this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.sameAs( this.audioService.getPlaylist());

                if ( this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
                    playTrack( this.autoPlayTrack);

                this.autoPlayTrack = -1;
            } else if ( this.autoPlayPending) {
                samePlaylist = this.playlist.sameAs( this.audioService.getPlaylist());

                if ( this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
                    playTrack( 0);
            } else
                return;

            this.autoPlayPending = false;
        }
    }

    private void startRefreshAnimation() {
        // startProgressWhenReady means progress was requested while no refresh menu item existed yet. It
        // stays true only in that case, and onCreateOptionsMenu starts the animation once the item
        // appears.
        this.startProgressWhenReady = true;

        if ( this.refreshMenuItem != null) {
            // Replaces the refresh icon with the refresh_progress layout while the playlist
            // expands.
            MenuItemCompat.setActionView( this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
    }

    /**
     * Clearing the action view brings the plain refresh icon back, and any pending spinner request
     * is also dropped.
     */
    private void stopRefreshAnimation() {
        if ( this.refreshMenuItem != null) {
            MenuItemCompat.setActionView( this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

    private void updatePlayerUi( ) {
        // The seek bar is looked up again on every call, since onStop nulls it. Without a seek bar
        // nothing else is updated.
        this.seekBar = (SeekBar)findViewById( R.id.seekbar);

        if ( this.seekBar == null) return;

        boolean isPlayingCurrent = this.audioService != null && this.isPlayingCurrentPlaylist();

        if ( isPlayingCurrent) {
            this.seekBar.setEnabled( true);

            // An unprepared service only zeroes the seek bar. A prepared one sets the range from
            // the duration, the title if none is shown yet, and the current and total times. A
            // duration or position of -1 shows 0:00.
            if ( this.audioService.isPrepared()) {
                this.seekBar.setMax( this.audioService.getDuration());
                if ( this.trackTitleView == null || this.statusText == null || this.statusText.equals( getString( R.string.no_track)))
                    setTrackTitle( this.audioService.getNowPlayingText());

                int curPosition = this.audioService.getCurrentPosition();
                if ( curPosition != -1) {
                    this.seekBar.setProgress(curPosition);
                    this.setTimeCurrent( TimeFormat.format( curPosition));
                } else {
                    this.seekBar.setProgress( 0);
                    this.setTimeCurrent("0:00");
                }

                int totalDuration = this.audioService.getDuration();
                this.setTimeTotal( totalDuration != -1 ? TimeFormat.format( totalDuration) : "0:00");

                // Starts the one-second progress loop while audio is playing.
                if ( this.audioService.isPlaying())
                    this.seekBar.postDelayed( this.progressUpdater, 1000);
            } else
                this.seekBar.setProgress(0);

            this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override public void onStartTrackingTouch( SeekBar bar) {
                }

                @Override public void onStopTrackingTouch( SeekBar bar) {
                }

                @Override
                public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. Programmatic setProgress calls from the updater
                    // and the receivers would otherwise loop back into seekTo.
                    if ( !fromUser) return;

                    if ( audioService != null) {
                        if ( isPlayingCurrentPlaylist())
                            audioService.seekTo( progress);

                        Audio549866.this.setTimeCurrent(TimeFormat.format( progress));
                    }
                }
            });

            this.updatePlayPauseButtons( this.audioService.isPlaying());
        } else {
            // With no service, or a service playing another playlist, the bar is disabled and
            // reset to the placeholder state.
            this.seekBar.setEnabled( false);
            this.seekBar.setProgress( 0);

            this.updatePlayPauseButtons( false);
            setTimeCurrent( "0:00");
            setTimeTotal( "0:00");

            setTrackTitle( getString( R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

            if ( adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Moves the bar and the time once a second and reschedules itself only while playing. It
        // stops when the service reference or seekBar is null, which onStop ensures by clearing
        // seekBar.
        @Override public void run() {
            if ( audioService == null) return;
            if ( seekBar == null) return;

            int curPosition = audioService.getCurrentPosition();

            if ( curPosition != -1) {
                seekBar.setProgress(curPosition);
                setTimeCurrent( TimeFormat.format( curPosition));
            } else {
                seekBar.setProgress( 0);

                setTimeCurrent( "0:00");
            }

            if ( audioService.isPlaying())
                seekBar.postDelayed( this, 1000);
        }
    };

    private void updatePlayPauseButtons( boolean playing) {
        // Exactly one of the two buttons is visible. Pause shows only when playing applies to this
        // activity's playlist.
        boolean showPause = playing && this.isPlayingCurrentPlaylist();

        if ( playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if ( playButton != null) {
            if ( showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility( View.VISIBLE);
        }

        if ( pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if ( pauseButton != null) {
            if ( showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility( View.GONE);
        }
    }

    /**
     * A null uri counts as not new, so such a live stream shows empty info without a lookup.
     */
    private boolean isNewHtml( String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * A file counts only when the cache service is bound and the name is a non-empty path that
     * exists.
     */
    private boolean hasCacheFile( String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File( fileName).exists();
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the main handler. The
     * stream details go into trackInfoShoutcast, and artist, album and year are cleared so their
     * sections hide.
     */
    void showTrackInfo( final AudioItem item, final StreamInfo info) {
        clearTrackInfo();

        if ( this.handler == null) return;

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(kGettingTrackInfo);

                String infoText = "";

                // StreamInfo.empty() is compared by reference.
                if ( info == null || info == StreamInfo.empty())
                    trackInfoTitle = item.title;
                else {
                    final String lineSeparator = System.getProperty( "line.separator");

                    // For example, item title "Radio" and song title "S" give "Radio", a blank
                    // line, then "S". Without a song title only the item title is used.
                    trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                    // Builds five lines: online status, current and unique listeners, peak,
                    // maximum and bitrate, joined by the platform line separator.
                    infoText = ( getString( info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator +
                           getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                           getString( R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                           getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                           getString( R.string.metadata_bitrate, info.bitrate);
                }

                trackInfoShoutcast = infoText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(kShowTrackInfo);

                isNewHtml( item.uri);
            }
        });
    }

    // Forgets the running lookup and its item.
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
    }

    /**
     * Refuses, with a toast, when external storage is not mounted, when the index is invalid, for
     * live streams, or for a call ringtone on a device without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound( int whichItem, int type) {
        if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState())) {
            String typeStr = getSoundTypeName( type);
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, typeStr), Toast.LENGTH_LONG).show();
            return;
        }

        if ( this.playlist != null) {
            final AudioItem item = this.playlist.isValidIndex( whichItem) ? this.playlist.getItem( whichItem) : null;

            if ( item != null) {
                if ( item.type.isLiveStream()) {
                    String typeStr = getSoundTypeName( type);
                    Toast.makeText( this, getString( R.string.unable_to_set_live_stream, typeStr), Toast.LENGTH_LONG).show();
                    return;
                }

                if ( !hasTelephony() && type == kRingtoneTypeCall) {
                    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent( this, SetRingtoneService.class);
                intent.putExtra( "net.mivorio.dev715649.app992346.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra( "net.mivorio.dev715649.app992346.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra( "net.mivorio.dev715649.app992346.SetRingtoneService.RINGTONE_TYPE", type);
                startService( intent);
            } else
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the display name for one of the three sound types. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName( int type) {
        String typeStr;

        switch ( type) {
            case kRingtoneTypeCall:
                typeStr = getString( R.string.ringtone);
                break;
            case kRingtoneTypeAlarm:
                typeStr = getString( R.string.alarm_sound);
                break;
            case kRingtoneTypeNotification:
                typeStr = getString( R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type);
        }

        return typeStr;
    }

    private void applySoundWithPermission( int requestCode, final int whichItem) {
        // Stored first so onRequestPermissionsResult and the rationale dialog can resume later.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = whichItem;

        // Without storage permission, either a rationale dialog asks first or the system prompt
        // appears at once. The result resumes in onRequestPermissionsResult, which uses the stored
        // item index.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString( R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override public void onClick( DialogInterface dialog, int which) {
                        switch ( which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, so the result maps back to
                                // the same sound type.
                                ActivityCompat.requestPermissions( Audio549866.this,
                                                                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                   pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override public void onCancel( DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog( message, onClickListener, cancelListener);
            } else
                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

            return;
        } else {
            // With permission already granted, the code maps to its sound type right away, and the
            // pending request is then cleared.
            switch ( requestCode) {
                case kWriteExtStorageForRingtone:
                    setAsSound( whichItem, kRingtoneTypeCall);
                    break;
                case kWriteExtStorageForNotificationSound:
                    setAsSound( whichItem, kRingtoneTypeNotification);
                    break;
                case kWriteExtStorageForAlarmSound:
                    setAsSound( whichItem, kRingtoneTypeAlarm);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this app's package. onActivityResult re-checks
     * access and, if it was granted, continues with the storage permission step using the stored
     * request.
     */
    private void requestWriteSettingsPermission( int requestCode, int whichItem) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = whichItem;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override public void onClick( DialogInterface dialog, int which) {
                switch ( which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev715649.app992346"));
                        startActivityForResult(intent, requestCodeWriteSettings);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override public void onCancel( DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog( message, onClickListener, cancelListener);
    }

    /**
     * The runtime check applies from API 23 (M). Earlier versions grant write access at install
     * time.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite( this);
        else
            return true;
    }

    @Override protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        if ( requestCode == requestCodeWriteSettings) {
            if ( canWriteSettings()) {
                // The request resumes only when both pending values survived. Cancelling the
                // dialog resets them to -1.
                if ( this.pendingRequestCode != -1 && this.pendingItemIndex != -1)
                    applySoundWithPermission( this.pendingRequestCode, this.pendingItemIndex);
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     */
    private void showConfirmDialog( String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder( this).setMessage( text)
            .setPositiveButton( android.R.string.ok, onClickListener)
            .setNegativeButton( android.R.string.cancel, onClickListener)
            .setOnCancelListener( cancelListener)
            .create()
            .show();
    }

    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && ( this.playlist.sameAs( this.audioService.getPlaylist()));
    }

    /**
     * Reuses one Toast so quick successive messages replace its text instead of queueing new
     * toasts.
     */
    private void showToast( String str) {
        if ( str == null || str.length() <= 0) return;

        if ( this.toast == null)
            this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);

        if ( this.toast != null) {
            this.toast.setText( str);
            this.toast.show();
        }
    }

    /**
     * PHONE_TYPE_NONE means the device has no voice radio. When the telephony service is missing,
     * telephony is assumed to be present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService( TELEPHONY_SERVICE);

        if ( tm == null)
            return true; // assume yes

        int phoneType = tm.getPhoneType();

        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void applyToolbarTint( int tintColor) {
        // -1 means no tint was supplied, so the toolbar theme's primary text colour is used when
        // that theme resolves. If it does not resolve, activeTint keeps its previous value.
        if ( tintColor == -1) {
            int themeRes = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme);

            if ( themeRes != 0) {
                tintColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.resolveTheme( this, themeRes));
                this.activeTint = tintColor;
            }
        } else
            this.activeTint = tintColor;

        // inactiveTint starts equal to activeTint and is blended with the toolbar theme when one
        // resolves.
        this.inactiveTint = this.activeTint;
        int themeRes = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme);

        if ( themeRes != 0) {
            this.inactiveTint = ThemeUtils.blendColor( ThemeUtils.resolveTheme( this, themeRes), this.activeTint);
        }

        final ImageView playImage = (ImageView)findViewById( R.id.play);

        if ( playImage != null)
            playImage.setColorFilter( this.activeTint, PorterDuff.Mode.SRC_IN);

        final ImageView pauseImage = (ImageView)findViewById( R.id.pause);

        if ( pauseImage != null)
            pauseImage.setColorFilter( this.activeTint, PorterDuff.Mode.SRC_IN);

        final TextView titleView = (TextView)findViewById( R.id.track_title);
        if ( titleView != null)
            titleView.setTextColor( this.activeTint);

        final TextView timerView = (TextView)findViewById( R.id.time_current);
        if ( timerView != null)
            timerView.setTextColor( this.activeTint);

        final ImageView prevImage = (ImageView)findViewById( R.id.prev);
        if ( prevImage != null)
            prevImage.setColorFilter( this.activeTint, PorterDuff.Mode.SRC_IN);

        final ImageView nextImage = (ImageView)findViewById( R.id.next);
        if ( nextImage != null)
            nextImage.setColorFilter( this.activeTint, PorterDuff.Mode.SRC_IN);

        // Both indicators start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator recolour them to match the modes when they run.
        final ImageView shuffleView = (ImageView)findViewById( R.id.indicator_shuffle);
        if ( shuffleView != null)
            shuffleView.setColorFilter( this.inactiveTint, PorterDuff.Mode.SRC_IN);

        final ImageView repeatView = (ImageView)findViewById( R.id.indicator_repeat);
        if ( repeatView != null)
            repeatView.setColorFilter( this.inactiveTint, PorterDuff.Mode.SRC_IN);

        final TextView timerTotalView = (TextView)findViewById( R.id.time_total);
        if ( timerTotalView != null)
            timerTotalView.setTextColor( this.activeTint);
    }

    /**
     * Stops the paused blink and leaves the time visible. It does nothing until the time view has
     * been looked up.
     */
    void resetBlink() {
        if ( this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility( View.VISIBLE);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present; for example, title "Song",
     * artist "A" and album "B" give "Song (A, B)". The uri is appended when shareable, and with no
     * title the uri alone is used. The result is wrapped in listening_to, and empty with neither.
     */
    private String nowPlayingText( AudioItem audioItem) {
        String nowPlaying = "";
        String trackTitle = "";
        String artistName = "";
        String albumName = "";
        String yearString = "";

        if ( audioItem != null) {
            trackTitle = audioItem.title;

            if ( trackTitle != null && trackTitle.length() > 0) {
                artistName = audioItem.artist;
                albumName = audioItem.album;
                yearString = audioItem.year;

                boolean artistValid = artistName != null && artistName.length() > 0;
                boolean albumValid = albumName != null && albumName.length() > 0;
                boolean yearValid = yearString != null && yearString.length() > 0;
                String trackInfo = "";

                // For example, artist "A" and year "Y" with no album give "Song (A, Y)", and a
                // year alone gives "Song (Y)".
                if ( artistValid || albumValid || yearValid) {
                    trackInfo = trackTitle + " (";

                    if ( artistValid) {
                        trackInfo += artistName;
                        if ( albumValid)
                            trackInfo += ", " + albumName;
                        if ( yearValid)
                            trackInfo += ", " + yearString;
                    } else if ( albumValid) {
                        trackInfo += albumName;
                        if ( yearValid)
                            trackInfo += ", " + yearString;
                    } else if ( yearValid)
                        trackInfo += yearString;

                    trackInfo += ")";
                    trackTitle = trackInfo;
                }

                if ( audioItem.hasShareableUri()) {
                    final String itemUri = audioItem.uri;

                    if ( trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += itemUri;
                }

                nowPlaying = trackTitle;
            } else {
                // Without a title the uri is used even when it is not shareable. An empty uri
                // leaves the text empty.
                final String itemUri = audioItem.uri;

                if ( itemUri != null && itemUri.length() > 0)
                    nowPlaying = audioItem.uri;
            }
        }

        String formattedText = nowPlaying.length() > 0 ? getString( R.string.listening_to, nowPlaying) : "";

        return formattedText;
    }
}
