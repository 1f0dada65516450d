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
import android.media.RingtoneManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import java.lang.ref.WeakReference;

/**
 * Acts as click listener for its own control buttons and as item-click and context-menu listener
 * for PlaylistAdapter, so a single instance receives all user input from the controls and the list
 * rows.
 */
public class Audio549881
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


// Members
	// Resource passed to AppInfo when building the default share text
	int appNameResId = -1;

	// Context menu request waiting for a permission to be granted
	private int pendingRequestCode = -1;
	/**
	 * Holds the track position that goes with pendingRequestCode. Both are reset to -1 once a
	 * request is carried out, refused or dismissed, and onActivityResult only resumes a request
	 * when neither is -1.
	 */
	private int pendingRequestArg  = -1;

	private static boolean defaultFlag = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable always asks
	 * it with the key "material".
	 */
	private static final MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource, so the list can change without
		// touching this class.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable( this, "material" );
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio549881_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Last background color received from the toolbar swatch. It keeps its default of 0 until a
	 * color other than -1 arrives.
	 */
	private int toolbarColor;

	/**
	 * A value of -1 for either color means none was picked. A background of -1 leaves the music
	 * controls untouched, while a textColor of -1 is passed on so that applyToolbarColors falls
	 * back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int backgroundColor, int textColor ) {

		// Save background color and apply it to the music controls
		if ( backgroundColor != -1 ) {

			// Save
			toolbarColor = backgroundColor;

			// Apply
			final LinearLayout musicControls = ( LinearLayout ) findViewById( R.id.music_controls );
			// The null check covers a layout in which no view carries this id, in which case the
			// color is saved but not shown.
			if ( musicControls != null ) musicControls.setBackgroundColor( toolbarColor );

		}

		// Apply text color to the music controls
		applyToolbarColors( textColor );
	}

	/**
	 * With textColor -1 and no toolbar theme, iconColor keeps its previous value. inactiveIconColor
	 * is derived from the theme whenever a toolbar theme exists.
	 */
	private void applyToolbarColors( int textColor ) {

		// Set colors for icons and text of the music controls
		if ( textColor == -1 ) {

			// No color chosen, so use theme color for toolbar
			int toolbarTheme = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
			// A result of 0 is treated as "no toolbar theme", and iconColor then keeps its current
			// value.
			if ( toolbarTheme != 0 ) {

				// Found a theme for toolbar, so use text color from that theme
				iconColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.resolveTheme( this, toolbarTheme ) );
			}

		} else {
			iconColor = textColor;
		}
		// The inactive color starts equal to the icon color, so without a toolbar theme both
		// indicators are tinted exactly like the other icons.
		inactiveIconColor = iconColor;

		// The attribute is resolved a second time so that the blend also runs when a textColor was
		// passed in and the first branch was skipped.
		int themeResId = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
		if ( themeResId != 0 ) {

			// Found theme, so compute indicator color based on theme and icon color
			inactiveIconColor = ThemeUtils.blendColor( ThemeUtils.resolveTheme( this, themeResId ), iconColor );
		}

		// Play, pause, previous and next buttons and the title and time texts all get iconColor.
		// Shuffle and repeat get inactiveIconColor here; updateShuffleIcon and updateRepeatIcon
		// later switch an active mode to iconColor.
		ImageView playButton = ( ImageView ) findViewById( R.id.play );
		if ( playButton != null ) playButton.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );

		ImageView pauseButton = ( ImageView ) findViewById( R.id.pause );
		if ( pauseButton != null ) pauseButton.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );

		TextView titleView = ( TextView ) findViewById( R.id.track_title );
		if ( titleView != null ) titleView.setTextColor( iconColor );

		TextView currentTimeView = ( TextView ) findViewById( R.id.time_current );
		if ( currentTimeView != null ) currentTimeView.setTextColor( iconColor );

		ImageView prevButton = ( ImageView ) findViewById( R.id.prev );
		if ( prevButton != null ) prevButton.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );

		ImageView nextButton = ( ImageView ) findViewById( R.id.next );
		if ( nextButton != null ) nextButton.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );

		// Update indicators
		ImageView shuffle = ( ImageView )findViewById( R.id.indicator_shuffle );
		if ( shuffle != null ) shuffle.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );

		// Update indicators
		ImageView repeat = ( ImageView )findViewById( R.id.indicator_repeat );
		if ( repeat != null ) repeat.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );

		TextView totalTimeView = ( TextView ) findViewById( R.id.time_total );
		if ( totalTimeView != null ) totalTimeView.setTextColor( iconColor );

	}

	/**
	 * For example, title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)",
	 * and a track with a link then gets " " plus its uri. A track without a title uses its uri
	 * alone, wrapped in R.string.listening_to. With neither, or a null item, the text is empty.
	 */
	private String buildTrackText( AudioItem item ) {

		String result = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {

				// Build string of audio track in form Title (Album, Artist, Year)
				String trackAlbum  = item.album;
				String trackArtist = item.artist;
				String trackYear   = item.year;

				result = title;

				// Append available metadata to title
				boolean hasAlbum  = trackAlbum  != null && trackAlbum.length()  > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear   = trackYear   != null && trackYear.length()   > 0;

				// Fields are joined with ", " in the fixed order album, artist, year, skipping the
				// missing ones. For example, album "Live" and year "2001" with no artist give
				// "Title (Live, 2001)".
				if ( ( hasAlbum || hasArtist || hasYear ) ) {
					result += " (";
					if ( hasAlbum ) {
						result += trackAlbum;
						if ( hasArtist ) {
							result += ", " + trackArtist;
						}
						if ( hasYear ) {
							result += ", " + trackYear;
						}
					} else if ( hasArtist ) {
						result += trackArtist;
						if ( hasYear ) {
							result += ", " + trackYear;
						}
					} else if ( hasYear ) {
						result += trackYear;
					}
					result += ")";
				}

				// Append the track's link if it has one
				if ( item.hasShareableUri() ) {
					// Inside this branch result always holds at least the non-empty title, so a
					// space always separates it from the uri.
					if ( result.length() > 0 ) {
						result += " ";
					}
					result += item.uri;
				}

			} else {

				// Track has no title, so the track's uri is used instead
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 ) {
					result = item.uri;
				}

			}

		}

		// Empty text stays empty instead of being wrapped, so callers can detect it and fall back
		// to the app name, as both share paths do.
		return result.length() > 0 ? getString( R.string.listening_to, result ) : "";
	}



	/**
	 * Local broadcasts stay inside this process. The manager is set in onCreate and used to
	 * register the three receivers in onStart and to unregister them in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Taken from the binder's weak reference, so it may be null even after a connection.
	 * onServiceDisconnected does not clear it; only onDestroy sets it back to null.
	 */
	private AudioService audioService;
	/**
	 * Connects the activity to AudioService. On connection it refreshes the controls, reconciles
	 * the service's playlist with the local one, and then plays any track requested at startup.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected( ComponentName name, IBinder service ) {
			// The binder only holds a weak reference, so get() can return null; every use of
			// audioService below checks for that.
			ServiceBinder binder = ( ServiceBinder ) service;
			audioService = ( AudioService ) binder.reference.get();
			serviceBound = true;
			// Runs before the playlist reconciliation below, so the controls first reflect
			// whichever playlist the service held at bind time.
			updatePlaybackUi();
			// A service paused on this playlist makes the elapsed time blink, so the pause is
			// visible after returning to the screen.
			if ( audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused ) {
				startBlinking();
			}

			// Now that service is bound, check if service is playing a different playlist
			// than the one we just loaded and if so, keep the list of the Activity
			// synchronized with the playlist of the Service
			if ( playlist != null && audioService != null ) {
				// Three cases follow. A service without a playlist gets ours. A service on a
				// sameAs list shares its instance with us. A service on an unrelated list is left
				// alone unless a requested track is played below, because playTrack replaces the
				// service's playlist with ours.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A null or empty service playlist counts as "nothing attached". errorCount and
				// the pending resume flag are reset so the service starts fresh with our list.
				if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {

					// Service has no playlist attached yet, so assign ours
					audioService.setPlaylist( playlist );
					audioService.errorCount = 0;
					audioService.setPendingResume( false );

				} else if ( playlist.sameAs( servicePlaylist ) ) {

					// Service is using the same playlist, so share the service's instance
					playlist = servicePlaylist;

					audioService.errorCount = 0;
					audioService.setPendingResume( false );

					// The adapter is switched to the shared instance, so the rows show the same
					// current index and state the service uses.
					PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.setPlaylist( servicePlaylist );
					}

				}

				// Now the playlists are in sync, play a track requested at startup
				if ( autoPlayTrack >= 0 ) {

					// A specific track has been selected, so play it now
					playTrack( autoPlayTrack );
					// The request is cleared after use, so a later rebind in the same activity
					// does not start the track again.
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if ( autoPlayPending ) {

					// No specific track has been selected, so play the first track
					playTrack( 0 );
					// A pending "play first track" request is consumed in the same way.
					autoPlayPending = false;
				}
			}

			// Both icons follow the values stored in preferences rather than the service's own
			// modes, because getShuffleMode and getRepeatMode read the preferences first.
			updateShuffleIcon(  getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected( ComponentName name ) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}

	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ControlTask pendingDialogTask;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( ComponentName name, IBinder service ) {
			ServiceBinder binder = ( ServiceBinder ) service;
			cacheService = ( AudioCacheService ) binder.reference.get();
			cacheBound = true;
			// The cache service is first switched to audio_cache.dat, and only then given this
			// activity's own cache file name to merge. Both file names are fixed.
			cacheService.switchCacheFile( "audio_cache.dat" );
			cacheService.mergeCacheFile( "Audio549881_cache.dat" );
		}

		@Override
		public final void onServiceDisconnected( ComponentName name ) {
			cacheBound = false;
			// A dialog task that was waiting on the cache connection is dropped together with the
			// connection.
			pendingDialogTask = null;
		}
	};

	/**
	 * Cancelled with interruption and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	private boolean serviceBound                = false;
	/**
	 * Set as soon as bindService is called. It stops onStart from binding twice before the
	 * connection callback arrives, and it lets onStop unbind a binding that is still pending.
	 */
	private boolean bindRequested               = false;
	/**
	 * Feature switches checked both when building the context menu and again when handling its
	 * items. The ringtone entry additionally requires telephony, and shareMenuEnabled controls the
	 * Share action in the options menu.
	 */
	private boolean ringtoneEnabled             = true;
	private boolean notificationEnabled         = true;
	private boolean alarmEnabled                = true;
	private boolean shareEnabled                = true;
	private boolean shareMenuEnabled            = true;

	private AudioServiceReceiver    audioReceiver;
	private SetRingtoneReceiver     ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Flipped on each blink tick, so the elapsed-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * The last text passed to setTrackTitle. It is saved under StatusText and compared with
	 * R.string.no_track to tell a real title from the placeholder.
	 */
	private String currentTitle;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A single Toast is reused by showToast, so a new message replaces the text of the previous
	 * one instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Created on the thread that builds the activity, so runnables posted to it can touch views;
	 * the info-task callbacks post their UI work here.
	 */
	private final Handler handler = new Handler();

	// Default colors will be overwritten when the toolbar colors are applied
	private int iconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;



	/**
	 * Each tick toggles the elapsed-time view. stopBlinking makes the view visible again, so the
	 * time is not left hidden when blinking ends.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
		@Override
		public final void run() {
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Reposts itself every 1000 ms while the service is playing, keeping the seek bar and elapsed
	 * time in step. It stops on its own once isPlaying turns false, and updatePlaybackUi starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ( audioService != null && seekBar != null ) {
				final int position = audioService.getCurrentPosition();
				// A position of -1 is passed to the seek bar unchanged, while the label shows 0:00
				// instead of a formatted negative time.
				if ( position != -1 ) {
					seekBar.setProgress( position );
					setCurrentTime( TimeFormat.format( position ) );
				} else {
					seekBar.setProgress( position );
					setCurrentTime( "0:00" );
				}
				if ( audioService.isPlaying() ) {
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			}
		}
	};

	/**
	 * Maps a RingtoneManager type to its display string for the toasts. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three constants used by
	 * setRingtone.
	 */
	private String getRingtoneTypeName( final int type ) {
		int resId = 0;

		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}

		return getString( resId );
	}

	/**
	 * Lower-cases "Audio" and appends the suffix, giving "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Looks the view up on first use and caches it. If the layout has no such view, nothing is
	 * written.
	 */
	private void setCurrentTime( final String text ) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( text );
		}
	}

	private void setTotalTime( final String text ) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView)findViewById( R.id.time_total );
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText( text );
		}
	}

	/**
	 * currentTitle is stored even when no view is found, so onSaveInstanceState still keeps it.
	 * titleView is cleared in onStop and in playTrack, which forces a fresh lookup here.
	 */
	private void setTrackTitle( final String title ) {
		currentTitle = title;
		if ( titleView == null ) {
			titleView = (TextView)findViewById( R.id.track_title );
		}
		if ( titleView != null ) {
			titleView.setText( title );
		}
	}

	/**
	 * Null or empty text shows nothing. Otherwise the shared toast takes the new text and is shown
	 * again.
	 */
	private void showToast( final String text ) {
		if ( text != null && text.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( text );
				toast.show();
			}
		}
	}


	/**
	 * Pause shows only while the service is playing this playlist. In every other case play shows,
	 * including when the service is busy with another playlist. When both views exist, exactly one
	 * of them is visible.
	 */
	private final void updatePlayPauseButtons( final boolean isPlaying ) {
		final boolean showPause = isPlaying && isServicePlayingPlaylist();
		if ( playButton == null ) {
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( playButton != null ) {
			if ( showPause ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( showPause ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Rebuilds the controls from the service's state. With the service on this playlist, the seek
	 * bar is enabled, sized to the track and kept ticking. Otherwise everything resets to 0:00,
	 * the no-track title and no blinking. If the layout has no seek bar, nothing at all is
	 * updated.
	 */
	private final void updatePlaybackUi() {
		// Always looked up again, because onStop clears seekBar.
		seekBar = ( SeekBar ) findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			if ( audioService != null && isServicePlayingPlaylist() ) {
				seekBar.setEnabled( true );
				if ( audioService.isPrepared() ) {
					seekBar.setMax( audioService.getDuration() );
					// The title is only replaced when none is shown yet or the placeholder is
					// shown, so a title set by a broadcast survives.
					if ( titleView == null || currentTitle == null || currentTitle.equals( getString( R.string.no_track ) ) ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}
					final int position = audioService.getCurrentPosition();
					if ( position != -1 ) {
						seekBar.setProgress( position );
						setCurrentTime( TimeFormat.format( position ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
					final int duration = audioService.getDuration();
					if ( duration != -1 ) {
						setTotalTime( TimeFormat.format( duration ) );
					} else {
						setTotalTime( "0:00" );
					}
					// Starts the once-a-second progressUpdater loop only while playing; paused or
					// stopped players keep a still bar.
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				} else {
					// The track is not prepared yet, so progress sits at 0 and the maximum keeps
					// its previous value.
					seekBar.setProgress( 0 );
				}
				// A new listener is attached on every call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch( SeekBar seekBar ) {}

					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
						// Only drags by the user seek. The setProgress calls from progressUpdater
						// and the broadcasts also reach this callback, but with fromUser false.
						if ( fromUser ) {
							if ( audioService != null ) {
								if ( isServicePlayingPlaylist() ) {
									audioService.seekTo( progress );
								}
								// The label follows the drag whenever a service is bound, even
								// though a seek is only sent when it holds this playlist.
								setCurrentTime( TimeFormat.format( progress ) );
							}
						}
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar ) {}

				} );
				updatePlayPauseButtons( audioService.isPlaying() );
			} else {
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				stopBlinking();
				// Rows are rebound so they reflect that this playlist is not the one the service
				// plays.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) adapter.notifyDataSetChanged();
			}
		}
	}

	private void resetProgress() {
		if ( seekBar == null ) {
			seekBar = ( SeekBar ) findViewById( R.id.seekbar );
		}
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}
		setCurrentTime( "0:00" );
	}

	private void startBlinking() {
		if ( blinkTimer != null ) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops the timer and shows the elapsed time again, in case it was hidden mid-blink. Both
	 * steps are skipped while currentTimeView has not been looked up.
	 */
	void stopBlinking() {
		if ( blinkTimer != null && currentTimeView != null ) {
			blinkTimer.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	// Animate the Refresh menu item to indicate background expansion (or load)
	// of the playlist is in action.
	private void startRefreshAnimation() {
		// Before the options menu exists there is no item to animate. The request is then stored
		// in startProgressWhenReady, and onCreateOptionsMenu starts the animation later.
		if ( refreshItem != null ) {
			// Replaces the refresh icon with the progress layout for as long as the expansion
			// runs.
			android.support.v4.view.MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress );
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	/**
	 * Restores the plain icon and also drops any deferred start, so onCreateOptionsMenu will not
	 * start the animation later.
	 */
	private void stopRefreshAnimation() {
		if ( refreshItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView( refreshItem, null );
		}
		startProgressWhenReady = false;
	}



	// Playlist state
	private Playlist       playlist;
	/**
	 * Set in onCreateOptionsMenu only when the refresh action is shown, and null otherwise; the
	 * animation methods test it.
	 */
	private MenuItem       refreshItem;
	/**
	 * True while an animation was asked for before the menu existed. It is saved in the instance
	 * state, so the request survives recreation.
	 */
	private boolean        startProgressWhenReady;
	/**
	 * Several methods call getAdapter on it without a null check, so it must be assigned in
	 * onCreate before any of them run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;



	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Sends the SAVE action with the JSON file name to Audio549881_PlaylistManager. The playlist
	 * itself is handed over through a static field.
	 */
	private void savePlaylist() {
		Intent i = new Intent( "net.mivorio.dev715649.app992346.Audio549881.PlaylistManager.action.SAVE", null, this, Audio549881_PlaylistManager.class );
		i.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILENAME", "Audio549881_playlist.json" );
		// The static is set before startService, so the playlist is already in place when the
		// service handles the intent.
		Audio549881_PlaylistManager.setCurrentPlaylist( playlist );
		startService( i );
	}

	/**
	 * A list with no fully visible row gives RecyclerView.NO_POSITION, which is stored as 0. commit writes
	 * synchronously, before the activity goes to the background.
	 */
	private void savePlaybackState() {
		if ( layoutManager != null ) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( index == RecyclerView.NO_POSITION ) {
				index = 0;
			}
			// getPreferences is private to this activity class and separate from getPrefs, which
			// holds the shuffle and repeat modes.
			SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if ( preferences != null ) {
				SharedPreferences.Editor edit = preferences.edit();
				if ( edit != null ) {
					edit.putInt( "listIndex", index );
					if ( playlist != null ) {
						// The player state is stored by enum name next to the current index.
						edit.putString( "playerState", playlist.playerState.name() );
						edit.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					edit.commit();
				}
			}
		}
	}

	// Track passed in the intent to be played as soon as possible
	private int autoPlayTrack = -1;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio549881_activity_title );

		// The controls are inflated from a ViewStub. setInflatedId with NO_ID leaves the ids
		// inside the inflated layout unchanged, so the lookups of R.id.play and the other buttons
		// below find them.
		final ViewStub controlsStub = (ViewStub)findViewById( R.id.music_controls );
		if ( controlsStub != null ) {
			controlsStub.setLayoutResource( R.layout.music_controls );
			controlsStub.setInflatedId( View.NO_ID );
			final View inflated = controlsStub.inflate();
			if ( inflated == null ) {
				controlsStub.setVisibility( View.GONE );
			}
		}

		// All six control buttons send their clicks to onClick, which dispatches on the view id.
		if ( playButton == null ) {
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}

		ImageButton imageButton = (ImageButton)findViewById( R.id.prev );
		if ( imageButton != null ) {
			imageButton.setOnClickListener( this );
		}

		imageButton = (ImageButton)findViewById( R.id.next );
		if ( imageButton != null ) {
			imageButton.setOnClickListener( this );
		}

		imageButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( imageButton != null ) {
			imageButton.setOnClickListener( this );
		}

		imageButton = (ImageButton)findViewById( R.id.indicator_repeat );
		if ( imageButton != null ) {
			imageButton.setOnClickListener( this );
		}

		// Create recyclerView and layoutManager variables for activity member reference
		recyclerView = ( RecyclerView )findViewById( R.id.recycler );
		// Tells the RecyclerView that changes to the rows do not change its own size.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// -1 means no name resource was set, so the application's default is used for the share text.
		if ( appNameResId == -1 ) {
			appNameResId = AppInfo.getAppNameResId( this );
		}

		// Restore from saved state
		boolean restoredInfo = false;
		// State is restored before the playlist load below, because showingTrackInfo and a pending
		// item change the max age chosen there.
		if ( savedInstanceState != null ) {
			showingTrackInfo    = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			// Each key must match the one written in onSaveInstanceState, including the spelling
			// LastBad7Html.
			lastBadHtml         = savedInstanceState.getString(  "LastBad7Html" );
			pendingItem         = savedInstanceState.getParcelable( "GettingTrackInfo" );
			restoredInfo        = pendingItem != null;
			trackInfoTitle      = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum      = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist     = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear       = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast  = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY    = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			currentTitle        = savedInstanceState.getString( "StatusText" );
			if ( currentTitle != null ) {
				setTrackTitle( currentTitle );
			}

			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction      = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable  = savedInstanceState.getBoolean( "PlaylistIsExpandable" );

		}

		// Read the track to play right away, if one was passed in the intent
		Intent intent = getIntent();
		// Only a fresh start reads AutoPlayTrack. After a recreation savedInstanceState is
		// non-null, so a rotation does not start the track again.
		if ( intent != null && savedInstanceState == null ) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		autoPlayPending = false;

		// If playlist loading and/or expansion are not already in progress,
		// load them up now
		if ( !Audio549881_PlaylistManager.isLoadingOrExpanding( this ) ) {

			// Asks whether the track resources describe a playlist that needs expansion; that
			// decides between the manager path and the synchronous build below.
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio549881_track_types, R.array.Audio549881_track_files );
			// The load gets a max age of 0 when the info dialog is showing or its lookup was
			// restored, and DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise. The value is passed
			// to the manager as MAX_AGE_MILLISECS.
			if ( playlistExpandable ) {

				// The playlist can be expanded, so enable the Refresh menu item
				needRefreshAction = true;

				// Load (and maybe expand) the playlist in a background thread
				loadPlaylistInBackground(
					showingTrackInfo || restoredInfo ? 0 : DateUtils.DAY_IN_MILLIS
				);

			} else {

				// A playlist that needs no expansion is built synchronously from four parallel
				// array resources and shown at once, with no round trip through the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.name = "Audio549881/playlist_992346_715649_549881";

				// files, titles, descriptions and types are parallel arrays, so the same index in
				// each describes one track.
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
					this,
					R.array.Audio549881_track_files,
					R.array.Audio549881_track_titles,
					R.array.Audio549881_track_descriptions,
					R.array.Audio549881_track_types
				);

				// Tracks in this playlist are given the AUTOMATIC expand policy.
				trackBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;

				// Modes come from the preferences, so the new list starts with the user's last
				// choices.
				trackBuilder.playOrder = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				// The class name serves as the playlist id, which the download action later sends
				// as PLAYLIST_ID.
				trackBuilder.id = getClass().getName();

				playlist = trackBuilder.build();

				// audioService is still null at this point because binding starts in onStart, so a
				// requested track waits until onServiceConnected.
				refreshAdapter();
			}
		} else {

			// Playlist is already being updated in the background, so set the
			// playlistExpandable flag now unless it was restored from the Bundle
			if ( savedInstanceState == null ) {
				// After a recreation these flags came from the bundle; only a fresh start
				// recomputes them from the resources.
				needRefreshAction = Playlist.isExpandable( this, R.array.Audio549881_track_types, R.array.Audio549881_track_files );
				playlistExpandable = needRefreshAction;
			}

			// If playlist expansion is in progress, then the progress spinner must be started.
			if ( Audio549881_PlaylistManager.isExpanding( this ) ) {
				// Resumes the spinner for an expansion that an earlier instance started. Until the
				// menu exists the request is only stored.
				startRefreshAnimation();
			}

		}

		// Set the volume control slider on the device to the correct stream type
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// Load and show initial ads
		AdManager.showContentAd( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );

		// Get the current rotation of the display
		Display display = ( ( WindowManager ) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		// If no display is returned, displayRotation stays at -1.
		if ( display != null ) {
			displayRotation = display.getRotation();
		}

		// Apply the toolbar text color to the music controls
		applyToolbarColors( -1 );

	}

	// Rotation of the display when the activity was created
	private int      displayRotation = -1;

	// Whether the Refresh menu item is shown
	private boolean        needRefreshAction;

	// Whether the first track should be played once the playlist is ready
	private boolean        autoPlayPending;



	/**
	 * True when the playlist comes from the manager through load or expansion rather than from a
	 * direct build. It gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a configuration-change instance is retained, and cleared in onPause.
	 */
	private boolean contentRetained;

	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlaybackType streamType = PlaybackType.STREAM;

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; on the latter
	 * the receiver falls back to expanding from resources.
	 */
	private void loadPlaylistInBackground( long maxAgeMillis ) {
		Intent i = new Intent( "net.mivorio.dev715649.app992346.Audio549881.PlaylistManager.action.LOAD", null, this, Audio549881_PlaylistManager.class );
		i.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILENAME", "Audio549881_playlist.json" );
		i.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( i );
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only manager-backed playlists react here. An EXPANDED status runs the expansion again, a
	 * SAVED status reloads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// The ad restart notice is also sent only for manager-backed playlists.
		if ( playlistExpandable ) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio549881_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylistInBackground( DateUtils.DAY_IN_MILLIS );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as retained before the base class builds the object to keep.
		contentRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match the reads in onCreate. The scroll position is only measured
	 * while the info dialog is showing; otherwise TrackInfoScrollY is not written and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// pendingItem is saved only while a lookup is running, and onCreate treats its presence as
		// restoredInfo.
		if ( pendingItem != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", currentTitle );
	}

	/**
	 * Binds the audio service at most once per start cycle, binds the cache service unless it is
	 * already connected, and registers three local receivers. Each receiver field doubles as its
	 * "registered" flag. updatePlaybackUi runs last, so the controls match the service state at
	 * once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlaybackType( this );
		// bindRequested stays true until onStop, so a bind still in flight is not repeated.
		if ( !serviceBound && !bindRequested ) {
			bindRequested = true;
			Intent intent = new Intent( "net.mivorio.dev715649.app992346.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "net.mivorio.dev715649.app992346.extra.PLAYER_TYPE", 0 );
			bindService( intent, serviceConnection, BIND_AUTO_CREATE );
		}
		// cacheBound only turns true inside the connection callback, so a bind still pending is
		// requested again.
		if ( !cacheBound ) {
			bindService( new Intent( "net.mivorio.dev715649.app992346.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
		}
		// Covers playback state, position, now-playing text, track changes and errors; all of them
		// are handled by AudioServiceReceiver.
		if ( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter( "net.mivorio.dev715649.app992346.broadcast.STATE_CHANGED" );
			filter.addAction( "net.mivorio.dev715649.app992346.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "net.mivorio.dev715649.app992346.broadcast.POSITION_CHANGED" );
			filter.addAction( "net.mivorio.dev715649.app992346.broadcast.TRACK_CHANGED" );
			filter.addAction( "net.mivorio.dev715649.app992346.broadcast.ERROR" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null ) {
				broadcastManager.registerReceiver( audioReceiver, filter );
			}
		}
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "net.mivorio.dev715649.app992346.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "net.mivorio.dev715649.app992346.SetRingtoneService.ERROR" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}
		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter( "net.mivorio.dev715649.app992346.Audio549881.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "net.mivorio.dev715649.app992346.Audio549881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "net.mivorio.dev715649.app992346.Audio549881.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "net.mivorio.dev715649.app992346.Audio549881.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "net.mivorio.dev715649.app992346.Audio549881.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				broadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}
		// Also runs before the service connects, in which case it shows the idle state until
		// onServiceConnected refreshes it.
		updatePlaybackUi();
	}

	/**
	 * Saves the list position every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		contentRetained = false;
	}

	/**
	 * Tears down everything onStart set up: bindings, receivers and cached views. A manager-backed
	 * playlist is saved first.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// No save is requested while the manager is already saving or expanding.
		if ( playlistExpandable && !Audio549881_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylist();
		}
		if ( cacheTask != null ) {
			// Cancels with interruption, so the worker loop in CacheSyncTask stops at its next
			// isCancelled check.
			cacheTask.cancel( true );
			cacheTask = null;
		}
		// A binding that is still pending is unbound as well, because bindRequested is set before
		// the connection arrives.
		if ( serviceBound || bindRequested ) {
			unbindService( serviceConnection );
			serviceBound = false;
			bindRequested = false;
		}
		// onStart always binds the cache, so a pending or dropped connection is let go as well.
		unbindService( cacheConnection );
		cacheBound = false;
		if ( audioReceiver != null ) {
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		// Cleared so setTrackTitle and updatePlaybackUi look the views up again after a restart.
		titleView = null;
		seekBar = null;
		// Also drops any deferred spinner request.
		stopRefreshAnimation();
	}

	/**
	 * A running info task is cancelled with interruption before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if ( pendingTask != null ) {
			pendingTask.cancel( true );
			pendingTask = null;
		}
		// Both pendingItem and audioService are cleared before the base class finishes destroying
		// the activity.
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Creates the adapter on first use and swaps in the playlist on later calls, restores the
	 * saved list row, and then plays a requested track when the service is bound. A requested
	 * track plays only if the service is stopped, or paused on a different playlist; a service
	 * that is playing anything, or paused on this list, is left alone.
	 */
	private void refreshAdapter() {
		if ( recyclerView == null ) {
			return;
		}
		if ( recyclerView.getAdapter() == null ) {

			// Create adapter for displaying the list of items
			recyclerView.setAdapter(
				new PlaylistAdapter(
					Audio549881.this, this, Audio549881.this,
					playlist, R.layout.audio_list_row_audio549881
				)
			);

		} else {

			// Replace the adapter's contents with the new entries
			PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
			}

		}

		// Restore saved scroll position
		final SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if ( preferences != null ) {
			// Defaults to row 0 when nothing was saved.
			final int index = preferences.getInt( "listIndex", 0 );
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( index );
			}
		}

		// Play a requested track if the service is stopped, or paused on another playlist
		if ( playlist != null && audioService != null ) {
			// Without a bound service the requests are left in place for onServiceConnected to
			// handle.
			if ( autoPlayTrack >= 0 ) {
				boolean serviceIsOurs = playlist.sameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !serviceIsOurs ) ) {
					playTrack( autoPlayTrack );
				}
				// The request is consumed even when it did not play, so it cannot fire later.
				autoPlayTrack = -1;
			} else if ( autoPlayPending ) {
				boolean serviceIsOurs = playlist.sameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !serviceIsOurs ) ) {
					playTrack( 0 );
				}
			}
			autoPlayPending = false;
		}
	}

	// Hand the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist( Playlist newPlaylist ) {
		// Four outcomes. A service without a playlist simply gets newPlaylist. A service playlist
		// that matches the field playlist only passes on its player state. One that is sameAs
		// newPlaylist but does not match has its current track located in newPlaylist first. Any
		// other service playlist makes the method return without changing the service.
		if ( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.syncMarker();
				if ( !servicePlaylist.matches( playlist ) ) {
					if ( !servicePlaylist.sameAs( newPlaylist ) ) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is not used when it is -1 or names an item other than the
					// one the service reports as current. Then the current item is searched for in
					// newPlaylist.
					if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
						AudioItem current = audioService.getCurrentItem();
						if ( current != null ) {
							index = newPlaylist.indexOf( current );
							// When no equal item is found, the search falls back to the item's
							// uri.
							if ( index == -1 ) {
								index = newPlaylist.indexOf( current.uri );
							}
						} else {
							index = -1;
						}
					}
					// An index that is not found (-1) is ignored, so newPlaylist keeps its own
					// current index.
					if ( newPlaylist.isValidIndex( index ) ) {
						newPlaylist.setCurrentIndex( index );
					}
				}
				// newPlaylist takes over the service's player state, so it reports the state the
				// service is in.
				newPlaylist.playerState = audioService.getState();
			}
			// errorCount is reset along with the hand-over, as on every other path that gives the
			// service a playlist.
			audioService.setPlaylist( newPlaylist );
			audioService.errorCount = 0;
		}
	}

	/**
	 * An enabled mode is tinted iconColor; off and unknown modes use inactiveIconColor. SHUFFLE
	 * keeps whichever drawable is already set.
	 */
	private void updateShuffleIcon( final Playlist.PlayOrder mode ) {
		ImageButton img = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( img != null ) {
			switch ( mode ) {
				case SEQUENTIAL:
					img.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					img.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
					break;
				case SHUFFLE:
					img.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					img.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					img.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}

	}

	/**
	 * Re-reads both modes from the preferences and redraws both indicators.
	 */
	private void updateModeIcons() {
		updateShuffleIcon( getShuffleMode() );
		updateRepeatIcon(  getRepeatMode()  );
	}

	/**
	 * Applies the mode to the local playlist and then to the service's playlist, updates the
	 * indicator, stores the name under PLAYLIST_MODE, and shows the message if one is given. A
	 * null or empty message shows no toast.
	 */
	private void setShuffleMode( Playlist.PlayOrder mode, String message ) {

		// Update local playlist
		if ( playlist != null ) {
			playlist.playOrder = mode;
			// The local list is reshuffled every time SHUFFLE is chosen, even if it was already
			// shuffling.
			if ( mode == Playlist.PlayOrder.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		// Update service's playlist
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		// The service's list is reshuffled only when there is no local list or the two do not hold
		// the same items.
		if ( servicePlaylist != null ) {
			servicePlaylist.playOrder = mode;

			// Reshuffle if shuffling and local and service playlists do not match
			if (
				mode == Playlist.PlayOrder.SHUFFLE
				&& ( playlist == null || !servicePlaylist.hasSameItems( playlist ) )
			) {
				servicePlaylist.shuffle();
			}

		}

		// Reflect changed setting on Activity's controls
		updateShuffleIcon( mode );

		// Save setting for Activity and  Notification
		SharedPreferences preferences = getPrefs();
		if ( preferences != null ) {
			SharedPreferences.Editor edit = preferences.edit();
			if ( edit != null ) {
				edit.putString( "PLAYLIST_MODE", mode.name() );
				// commit writes to disk before returning.
				edit.commit();
			}
		}

		// Message
		if ( message != null && message.length() > 0 ) {
			showToast( message );
		}

	}

	/**
	 * The stored name must be an exact Playlist.PlayOrder constant name; valueOf throws
	 * IllegalArgumentException for any other string. The playlist and service fallbacks are
	 * reached only when no preferences object is returned.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder mode = null;
		SharedPreferences preferences = getPrefs();
		if ( preferences != null ) {
			mode = Playlist.PlayOrder.valueOf(
				preferences.getString( "PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name() )
			);
		}
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.playOrder;
			} else if ( audioService != null ) {
				mode = audioService.getPlayOrder();
			} else {
				mode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup order as getShuffleMode: the REPEAT_MODE preference, defaulting to OFF. valueOf
	 * throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getPrefs();
		if ( preferences != null ) {
			mode = Playlist.RepeatMode.valueOf(
				preferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() )
			);
		}
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.repeatMode;
			} else if ( audioService != null ) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. OFF, ALL_TRACKS and unknown modes use the
	 * plain repeat drawable; OFF and unknown modes are tinted inactiveIconColor and ALL_TRACKS
	 * ends tinted iconColor.
	 */
	private void updateRepeatIcon( final Playlist.RepeatMode mode ) {
		ImageView img = (ImageView)findViewById( R.id.indicator_repeat );

		if ( img != null ) {
			switch ( mode ) {
				case OFF:
					img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					img.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					img.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					img.setColorFilter( ThemeUtils.getColor( this, R.attr.colorPrimary ) );
					img.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					img.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * The service is updated through its own setRepeatMode before the local playlist. The name is
	 * stored under REPEAT_MODE, and a null or empty message shows no toast.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message ) {
		// Update service
		if ( audioService != null ) {
			audioService.setRepeatMode( mode );
		}

		// Update local playlist
		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}

		// Reflect changed setting on Activity's controls
		updateRepeatIcon( mode );

		// Save setting for Activity and  Notification
		SharedPreferences preferences = getPrefs();
		if ( preferences != null ) {
			SharedPreferences.Editor edit = preferences.edit();
			if ( edit != null ) {
				edit.putString( "REPEAT_MODE", mode.name() );
				edit.commit();
			}
		}

		// Message
		if ( message != null && message.length() > 0 ) {
			showToast( message );
		}

	}

	/**
	 * A named file shared by the shuffle and repeat settings, kept separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
			"net.mivorio.dev715649.app992346.AudioActivity", Context.MODE_PRIVATE
		);
	}

	/**
	 * True when the bound service holds a playlist that is sameAs ours, whatever its player state.
	 * AudioServiceReceiver ignores every broadcast while this is false.
	 */
	private boolean isServicePlayingPlaylist() {
		return
			audioService != null
			&& playlist != null
			&& playlist.sameAs( audioService.getPlaylist() );
	}

	/**
	 * Requires a bound cache service and a non-empty name; the name is checked as a file path
	 * exactly as given.
	 */
	private boolean cachedFileExists( String fileName ) {
		return cacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File( fileName ).exists();
	}

	/**
	 * Runs the requested ringtone action at once when storage write access is held. Otherwise it
	 * asks for the permission, first explaining in a dialog when the platform says a rationale
	 * should be shown. The request code doubles as the context menu group, so
	 * onRequestPermissionsResult can derive the ringtone type from it. The pending fields keep the
	 * track position across the asynchronous request.
	 */
	private void requestStoragePermission( final int requestCode, final int arg ) {
		// Save request for later processing
		pendingRequestCode = requestCode;
		pendingRequestArg  = arg;

		// If write access is not allowed, request permission from the user
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int hasPermission = ContextCompat.checkSelfPermission( this, permission );
		// WRITE_EXTERNAL_STORAGE is checked even when write-settings access was already confirmed
		// by the caller.
		if ( hasPermission != PackageManager.PERMISSION_GRANTED ) {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale( this, permission );
			if ( shouldShowRationale ) {
				final String message = getString( R.string.file_save_permission_request );
				showPermissionDialog(
					message,
					new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {
							switch ( which ) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode is used here; it equals requestCode
									// because it was set on entry.
									ActivityCompat.requestPermissions(
										Audio549881.this,
										new String[] { permission },
										pendingRequestCode
									);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRequestArg  = -1;
									break;
							}

						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel( DialogInterface dialogInterface ) {
							pendingRequestCode = -1;
							pendingRequestArg  = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions( this, new String[] { permission }, requestCode );
			}

		} else {
			// The permission is already held, so the action runs now and the pending request is
			// cleared right after.
			switch ( requestCode ) {
				case MENU_RINGTONE_GROUP:
					setRingtone( arg, RingtoneManager.TYPE_RINGTONE );
					break;
				case MENU_NOTIFICATION_GROUP:
					setRingtone( arg, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case MENU_ALARM_GROUP:
					setRingtone( arg, RingtoneManager.TYPE_ALARM );
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg  = -1;
		}
	}

	/**
	 * Only the first grant result is checked, since exactly one permission is requested. The
	 * pending request is cleared on every outcome, including a denial.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
		switch ( requestCode ) {
			case MENU_RINGTONE_GROUP: {
				// An empty result array, which comes with an interrupted request, counts as not
				// granted.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingRequestArg, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}
			case MENU_NOTIFICATION_GROUP: {
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}
			case MENU_ALARM_GROUP: {
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingRequestArg, RingtoneManager.TYPE_ALARM );
				}
				break;
			}
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg  = -1;
	}

	// Modifying system settings requires permission on API 23+
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Below API 23 (M), writing system settings needs no runtime grant.
	 */
	private boolean canWriteSettings() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite( this );
		} else {

			// No permission is required, so return true to indicate we can write settings
			return true;
		}
	}
	/**
	 * Stores the pending request, then on OK opens the system write-settings screen for this
	 * package. onActivityResult continues with the storage check once access is granted, while
	 * Cancel or Back clears the pending request.
	 */
	private void showSettingsPermissionDialog( final int requestCode, final int arg ) {
		// Save request for later processing
		pendingRequestCode = requestCode;
		pendingRequestArg  = arg;

		final String message = getString( R.string.write_settings_permission_request );
		showPermissionDialog(
			message,
			new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int which ) {
					switch ( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:net.mivorio.dev715649.app992346" ) );
							startActivityForResult( intent, REQUEST_CODE_WRITE_SETTINGS );
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestArg  = -1;
							break;
					}

				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel( DialogInterface dialogInterface ) {
					pendingRequestCode = -1;
					pendingRequestArg  = -1;
				}
			}
		);
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only device, reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
		if ( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument.
	 * Dismissing the dialog with Back goes to cancelListener instead.
	 */
	private void showPermissionDialog(
		final String                            message,
		final DialogInterface.OnClickListener   callback,
		final DialogInterface.OnCancelListener  cancelListener
	) {
		new android.support.v7.app.AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, callback )
			.setNegativeButton( android.R.string.cancel, callback )
			.setOnCancelListener( cancelListener )
			.create()
			.show();
	}

	/**
	 * resultCode is not used. Whether the settings screen granted access is checked again with
	 * canWriteSettings, and a pending request then continues with the storage check.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
		switch ( requestCode ) {
			case REQUEST_CODE_WRITE_SETTINGS: {
				// The settings screen returns without reporting the grant, so it is re-queried
				// here.
				if ( canWriteSettings() ) {
					if ( pendingRequestCode != -1 && pendingRequestArg != -1 ) {

						// Check for file write permission and invoke requested API if access is authorized
						requestStoragePermission( pendingRequestCode, pendingRequestArg );
					}
				} else {

					// User rejected access
					pendingRequestCode = -1;
					pendingRequestArg  = -1;
				}
				break;
			}
			default:
				break;
		}
		super.onActivityResult( requestCode, resultCode, intent );
	}

	/**
	 * Starts the EXPAND action and the refresh spinner. The result comes back as a
	 * PLAYLIST_EXPANDED broadcast, where the receiver stops the spinner again.
	 */
	private void expandPlaylist() {

		// Start the service that expands the playlist in the background
		Intent i = new Intent( "net.mivorio.dev715649.app992346.Audio549881.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549881_PlaylistManager.class );

		// Hand an empty playlist with the current settings to the background service
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.name = "Audio549881/playlist_992346_715649_549881";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		// The settings travel through the manager's static field rather than the intent, so this
		// assignment must happen before startService.
		Audio549881_PlaylistManager.setCurrentPlaylist( builder.build() );

		// Set extras in the intent to provide run-time information to the PlaylistManager
		i.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILES_RES_ID",        R.array.Audio549881_track_files );
		i.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.TITLES_RES_ID",       R.array.Audio549881_track_titles );
		i.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549881_track_descriptions );
		i.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio549881_track_types );
		i.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILENAME", "Audio549881_playlist.json" );
		// Asks the manager to save after expanding, so a later onRestart can reload the saved file
		// instead of expanding again.
		i.putExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( i );

		// Start the progress spinner
		startRefreshAnimation();
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick( final int position ) {
		if ( position < 0 ) {
			return;
		}
		playTrack( position );
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the track position as its item id and the action as its group id;
	 * onContextItemSelected decodes both. An invalid position or a missing playlist gives an empty
	 * menu.
	 */
	@Override
	public final void onCreateItemContextMenu( final ContextMenu menu, final int position ) {

		// The header is the track title, or a generic title when the item is null; in that case
		// the track info entry is left out.
		if ( playlist != null && playlist.isValidIndex( position ) ) {
			final AudioItem item = playlist.getItem( position );
			if ( item != null ) {
				menu.setHeaderTitle( item.title );
				menu.add(
					MENU_TRACK_INFO_GROUP, position, 0,
					R.string.audio_context_menu_track_info
				);
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			// Ringtone is offered only on devices with telephony, matching the check setRingtone
			// repeats later.
			if ( ringtoneEnabled && hasTelephony() ) {
				menu.add(
					MENU_RINGTONE_GROUP, position, 0,
					R.string.audio_context_menu_ringtone
				);
			}
			if ( notificationEnabled ) {
				menu.add(
					MENU_NOTIFICATION_GROUP, position, 0,
					R.string.audio_context_menu_notification_sound
				);
			}
			if ( alarmEnabled ) {
				menu.add(
					MENU_ALARM_GROUP, position, 0,
					R.string.audio_context_menu_alarm_sound
				);
			}
			if ( shareEnabled ) {
				menu.add(
					MENU_SHARE_GROUP, position, 0,
					R.string.audio_context_menu_share
				);
			}
		}

	}

	/**
	 * Dispatches on the group id, with the item id as the track position. The track info,
	 * ringtone, notification, alarm and share groups come from onCreateItemContextMenu. Groups 11
	 * to 19 cover downloading, cancelling, playing, pausing, stopping, rewinding and deleting a
	 * cached copy.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem menuItem ) {
		final int itemId = menuItem.getItemId();
		// Items with id -1 are left to the base class.
		if ( itemId == -1 ) {
			return super.onContextItemSelected( menuItem );
		}
		final int groupId = menuItem.getGroupId();
		// Track info is handled before the switch because MENU_TRACK_INFO_GROUP is not one of its
		// cases.
		if ( groupId == MENU_TRACK_INFO_GROUP ) {

			// Show information about the selected track
			if ( playlist != null ) {
				AudioItem selected = playlist.getItem( itemId );
				if ( selected != null ) {
					selected.type.isLiveStream();
					// onPrepareDialog for this dialog id reads pendingItem and starts the matching
					// lookup task.
					pendingItem = selected;
					showDialog( GETTING_TRACK_INFO_DIALOG_ID );
				}
			}
			return true;
		}

		switch ( groupId ) {
			case MENU_RINGTONE_GROUP:
				if ( ringtoneEnabled ) {
					// Write-settings access is needed first; only then is storage permission
					// checked, and that check finally calls setRingtone.
					if ( canWriteSettings() ) {
						requestStoragePermission( MENU_RINGTONE_GROUP, itemId );
					} else {
						showSettingsPermissionDialog( MENU_RINGTONE_GROUP, itemId );
					}
					return true;
				}
				break;

			case MENU_NOTIFICATION_GROUP:
				if ( notificationEnabled ) {
					if ( canWriteSettings() ) {
						requestStoragePermission( MENU_NOTIFICATION_GROUP, itemId );
					} else {
						showSettingsPermissionDialog( MENU_NOTIFICATION_GROUP, itemId );
					}
					return true;
				}
				break;

			case MENU_ALARM_GROUP:
				if ( alarmEnabled ) {
					if ( canWriteSettings() ) {
						requestStoragePermission( MENU_ALARM_GROUP, itemId );
					} else {
						showSettingsPermissionDialog( MENU_ALARM_GROUP, itemId );
					}
					return true;
				}
				break;

			case MENU_SHARE_GROUP:
				if ( shareEnabled ) {
					Intent intent = null;
					if ( playlist != null ) {
						AudioItem selected = playlist.getItem( itemId );
						if ( selected != null ) {
							String text = buildTrackText( selected );
							// Empty track text falls back to the app name in the same listening_to
							// string.
							String shareText = text.length() == 0
								? getString( R.string.listening_to, net.mivorio.dev715649.app992346.AppInfo.getAppName( this, appNameResId ) )
								: text;
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, shareText );
						} else {
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if ( intent != null ) {
						startActivity( intent );
						return true;
					}
				}
				break;

			// Builds a PLAY PendingIntent for AudioService carrying the track index, playlist id,
			// manager prefix and a nested PendingIntent that reloads the playlist file, then hands
			// it to the cache with the download. A bound cache service is called directly;
			// otherwise the DOWNLOAD action is started with AUTOPLAY set. Live streams and items
			// that are not downloadable are skipped, but still reported as handled.
			case 11:

				// Download the track and play it when the download is done
				if ( playlist != null ) {
					AudioItem selected = playlist.getItem( itemId );
					if ( selected != null && selected.isDownloadable() && !selected.type.isLiveStream() ) {
						// Each PendingIntent gets its own code from RequestCodes.next(), so the
						// play intent and the load intent do not replace each other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = selected.title;
						Intent playIntent = new Intent( "net.mivorio.dev715649.app992346.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "net.mivorio.dev715649.app992346.extra.TRACK_INDEX", itemId );
						playIntent.putExtra( "net.mivorio.dev715649.app992346.extra.PLAYER_TYPE", 0 );
						if ( currentPlaylist != null ) {
							playIntent.putExtra( "net.mivorio.dev715649.app992346.extra.PLAYLIST_ID", currentPlaylist.id );
						}
						playIntent.putExtra( "net.mivorio.dev715649.app992346.extra.PLAYLIST_MANAGER_PREFIX", Audio549881_PlaylistManager.getActionPrefix() );
						if ( title != null && !title.isEmpty() ) {
							playIntent.putExtra( "net.mivorio.dev715649.app992346.extra.TITLE", title );
						}
						// The load intent is wrapped in its own PendingIntent and nested in the
						// play intent under PLAYLIST_LOAD_INTENT.
						Intent loadIntent = Audio549881_PlaylistManager.createLoadIntent( this, "Audio549881_playlist.json" );
						playIntent.putExtra(
							"net.mivorio.dev715649.app992346.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 )
						);
						PendingIntent service = PendingIntent.getService( this, requestCode, playIntent, 0 );
						if ( service == null ) {
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							return true;
						}
						// A bound cache service is called directly; without one the same request
						// is sent as an intent.
						if ( cacheService != null ) {
							cacheService.download( selected.uri, false, true, service );
						} else {
							Intent downloadIntent = new Intent( "net.mivorio.dev715649.app992346.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							downloadIntent.putExtra( "net.mivorio.dev715649.app992346.extra.FROM_URI", selected.uri );
							downloadIntent.putExtra( "net.mivorio.dev715649.app992346.extra.AUTOPLAY", true );
							downloadIntent.putExtra( "net.mivorio.dev715649.app992346.extra.AUTOPLAY_INTENT", service );
							startService( downloadIntent );
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;

			// Same fallback pattern as group 11, but with AUTOPLAY false and no play intent.
			case 12:

				// Download the track without playing it
				if ( playlist != null ) {
					AudioItem selected = playlist.getItem( itemId );
					if ( selected != null && selected.isDownloadable() && !selected.type.isLiveStream() ) {
						if ( cacheService != null ) {
							cacheService.download( selected.uri );
							return true;
						}
						Intent downloadIntent = new Intent( "net.mivorio.dev715649.app992346.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
						downloadIntent.putExtra( "net.mivorio.dev715649.app992346.extra.FROM_URI", selected.uri );
						downloadIntent.putExtra( "net.mivorio.dev715649.app992346.extra.AUTOPLAY", false );
						startService( downloadIntent );
						return true;
					}
				}
				return true;

			// Needs a bound cache service; without one nothing happens, yet the item still counts
			// as handled.
			case 13:

				// Cancel the download of the track
				if ( playlist != null && cacheService != null ) {
					AudioItem selected = playlist.getItem( itemId );
					if ( selected != null ) {
						cacheService.cancelDownload( selected.uri );
						return true;
					}
				}
				return true;

			// Both groups play the track through playTrack.
			case 14:
			case 15:
				playTrack( itemId );
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			// The pause is only sent when the service holds this playlist and the track is its
			// current one. errorCount and the pending resume flag are reset first.
			case 16:

				// Pause the track if it is the service's current track
				if (
					audioService != null && playlist != null
					&& playlist.sameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId )
				) {
					audioService.errorCount = 0;
					audioService.setPendingResume( false );
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
					return true;
				}
				return true;

			case 17:

				// Stop the track if it is the service's current track
				if (
					audioService != null && playlist != null
					&& playlist.sameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId )
				) {
					audioService.errorCount = 0;
					audioService.setPendingResume( false );
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
					return true;
				}
				return true;

			// For the current track the service seeks to 0. For any track, the cache progress is
			// set to 0 when a cache service is bound. The list is redrawn if either of these
			// happened.
			case 18:

				// Rewind the track to its start
				if ( audioService != null && playlist != null ) {
					boolean changed = false;
					if ( playlist.sameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
						audioService.errorCount = 0;
						audioService.setPendingResume( false );
						audioService.seekTo( 0 );
						if ( cacheService != null ) {
							cacheService.setItemProgress( playlist.getUrl( itemId ), 0 );
						}
						changed = true;
					} else if ( cacheService != null ) {
						cacheService.setItemProgress( playlist.getUrl( itemId ), 0 );
						changed = true;
					}
					if ( changed ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

			// A bound cache service deletes the copy directly; otherwise the DELETE action is sent
			// to AudioCacheService.
			case 19:

				// Delete the downloaded copy of the track
				if ( playlist != null ) {
					AudioItem selected = playlist.getItem( itemId );
					if ( selected != null ) {
						if ( cacheService != null ) {
							cacheService.deleteFromCache( selected.uri );
							return true;
						}
						Intent deleteIntent = new Intent( "net.mivorio.dev715649.app992346.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
						deleteIntent.putExtra( "net.mivorio.dev715649.app992346.extra.FROM_URI", selected.uri );
						startService( deleteIntent );
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected( menuItem );
		}
		return true;
	}

	/**
	 * Play hands the whole playlist to the service and starts at the current index, or 0 without a
	 * playlist. Previous and next go to the service only when it plays this playlist; otherwise
	 * they just move the local index and redraw, or show a toast when there is no playlist.
	 * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick( View view ) {
		if ( view == null ) {
			return;
		}
		int id = view.getId();
		// Play is sent whenever a service is bound, even if it holds another playlist, because
		// setPlaylist first replaces that list with ours.
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.errorCount = 0;
				Intent intentPlay = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intentPlay.putExtra( "net.mivorio.dev715649.app992346.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intentPlay.putExtra( "net.mivorio.dev715649.app992346.extra.PLAYER_TYPE", 0 );
				startService( intentPlay );
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
			}
		} else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			}
		} else if ( id == R.id.prev ) {
			// With the service on this playlist it moves to the previous track itself, and its
			// broadcasts update the controls.
			if ( isServicePlayingPlaylist() ) {
				startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ) );
				return;
			}
			if ( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		} else if ( id == R.id.next ) {
			if ( isServicePlayingPlaylist() ) {
				startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
				return;
			}
			if ( playlist != null ) {
				playlist.next( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		} else if ( id == R.id.indicator_shuffle ) {
			// Any mode other than SEQUENTIAL counts as "on", so the click turns shuffle off.
			if ( getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ) {
				setShuffleMode( Playlist.PlayOrder.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			} else {
				setShuffleMode( Playlist.PlayOrder.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		} else if ( id == R.id.indicator_repeat ) {
			// An unknown repeat mode leaves the setting unchanged.
			switch ( getRepeatMode() ) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Sets the local current index, then plays only when the adapter has an item at that position
	 * and a service is bound: the service gets the playlist and a PLAY intent with the index. If
	 * serviceBound is false, the same intent is used to bind again; otherwise the controls refresh
	 * at once. With no service, only the local index moves.
	 */
	private void playTrack( int position ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex( position );
		}
		AudioItem item = null;
		PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
		if ( adapter != null ) {
			// The adapter's item decides whether to play, so a position outside the list plays
			// nothing.
			item = adapter.getItem( position );
		}
		if ( item != null && audioService != null ) {

			// Hand the playlist to the service
			audioService.setPlaylist( playlist );
			audioService.errorCount = 0;
			audioService.setPendingResume( false );

			// Play the selected track
			Intent intentStart = new Intent(
				audioService.getPlayAction(), null, Audio549881.this, audioService.getClass()
			);
			intentStart.putExtra( "net.mivorio.dev715649.app992346.extra.TRACK_INDEX", position );
			startService( intentStart );
			// Cleared so that the next setTrackTitle looks the view up again.
			titleView       = null;
			// serviceBound can be false while audioService still holds a reference, for example
			// after a disconnect; binding again brings the connection back.
			if ( !serviceBound ) {
				bindRequested = true;
				bindService( intentStart, serviceConnection, BIND_AUTO_CREATE );
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the position is valid, the
	 * track is not a live stream, and for TYPE_RINGTONE the device has telephony. Each failure
	 * shows a toast. The work runs in SetRingtoneService, which reports back with a RINGTONE_SET
	 * or ERROR broadcast.
	 */
	private void setRingtone( final int position, final int type ) {
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
			if ( playlist != null ) {
				AudioItem item = playlist.isValidIndex( position ) ? playlist.getItem( position ) : null;
				if ( item != null ) {

					// If track is live, cannot set ringtone
					if ( item.type.isLiveStream() ) {
						final String message = getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeName( type )
						);
						Toast.makeText( Audio549881.this, message, Toast.LENGTH_LONG ).show();
						return;
					}

					// Only the phone ringtone needs telephony; notification and alarm sounds can
					// still be set on other devices.
					if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText( Audio549881.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						return;
					}

					// Start SetRingtoneService to set the ringtone in a background thread
					final Intent intent = new Intent( Audio549881.this, SetRingtoneService.class );
					intent.putExtra( "net.mivorio.dev715649.app992346.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "net.mivorio.dev715649.app992346.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "net.mivorio.dev715649.app992346.SetRingtoneService.RINGTONE_TYPE", type );

					startService( intent );
				} else {
					Toast.makeText(
						Audio549881.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
					Audio549881.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		} else {
			final String message = getString(
				R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName( type )
			);
			Toast.makeText( Audio549881.this, message, Toast.LENGTH_LONG ).show();
		}
	}



// Menu logic
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		if ( shareMenuEnabled ) {

			// Make the Share item a primary action item
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if ( shareItem != null ) {
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {

			// Hide the Share item
			menu.removeItem( R.id.share );
		}
		// needRefreshAction is set in onCreate, so this reflects whether the current playlist is
		// expandable.
		if ( needRefreshAction ) {

			// Save a reference to the refresh menu item for animating
			refreshItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady ) {

				// Expansion started before the menu existed, so animate the icon now
				startRefreshAnimation();
			}
		} else {

			// Reset reference and hide the Refresh menu item
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	/**
	 * Reloads the content ad into the same container that onCreate fills.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * handled stays false for the shuffle items, and for the repeat items when there is no
	 * playlist. Those items also reach the base class, after any mode change has been applied.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		boolean	handled = false;

		switch ( item.getItemId() ) {

			// This item always shows the no-current-track toast.
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG
				).show();
				break;

			case R.id.stop:
				handled = true;
				if ( audioService != null ) {
					Intent intentStop = new Intent(
						audioService.getStopAction(), null, Audio549881.this, audioService.getClass()
					);
					startService( intentStop );
				}
				break;

			// Saving first stores the current list row and state before expansion replaces the
			// playlist.
			case R.id.refresh:
				handled = true;

				// Save list state before the playlist is replaced
				savePlaybackState();

				// Expand the playlist in a background thread
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Prefers the service's now-playing text and link when it has a prepared track.
			// Otherwise it builds the text from the playlist's current item, and falls back to the
			// app name when both give nothing.
			case R.id.share:
				{
					// Get content to pass to another activity
					String allText = "";
					if ( audioService != null && audioService.isPrepared() ) {
						String trackTitle = audioService.getNowPlayingText();
						// The no-track placeholder is never shared as a title.
						if (
							trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals( getString( R.string.no_track ) )
						) {
							allText = getString( R.string.listening_to, trackTitle );
						}
						AudioItem current = audioService.getCurrentItem();
						if ( current != null && current.hasShareableUri() ) {
							if ( allText.length() > 0 ) {
								allText += " ";
							}
							allText += current.uri;
						}
					} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
						allText = buildTrackText( playlist.getCurrentItem() );
					}

					// Reached when the service had no usable text or link and the playlist gave
					// none either.
					if ( allText.length() == 0 ) {

						// No track text, so share the app name instead
						allText = getString(
							R.string.listening_to,
							net.mivorio.dev715649.app992346.AppInfo.getAppName( this, appNameResId )
						);
					}

					// Launch the intent to share the text
					Intent intent = new Intent( android.content.Intent.ACTION_SEND );
					intent.setType( "text/plain" );
					intent.putExtra( android.content.Intent.EXTRA_TEXT, allText );
					startActivity( intent );
				}
				handled = true;
				break;

			// Repeat items only take effect when a playlist exists.
			case R.id.repeat_mode_off: {
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;

			// The shuffle items apply with or without a playlist, because setShuffleMode handles a
			// null one.
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.PlayOrder.SEQUENTIAL, null );
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.PlayOrder.SHUFFLE, null );
				break;

			default:
				break;

		}

		if ( !handled ) {

			// Add processing for menu items in superclass
			return super.onOptionsItemSelected( item );
		}

		return true;

	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
	 * mode other than SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem mi =  menu.findItem( R.id.shuffle_mode );
		if ( mi != null ) {
			SubMenu sm = mi.getSubMenu();
			if ( sm != null ) {
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				// SEQUENTIAL maps to the "off" entry; every other order maps to "on".
				int itemId = shuffleMode == Playlist.PlayOrder.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				mi = sm.findItem( itemId );
				if ( mi != null ) {
					mi.setChecked( true );
				}
			}
		}
		mi =  menu.findItem( R.id.repeat_mode );
		if ( mi != null ) {
			SubMenu sm = mi.getSubMenu();
			if ( sm != null ) {
				// The repeat mode is read fresh from the preferences, so a change made from the
				// indicator button shows here too.
				switch ( getRepeatMode() ) {
					case OFF:
						mi = sm.findItem( R.id.repeat_mode_off );
						break;
					case ONE_TRACK:
						mi = sm.findItem( R.id.repeat_mode_single );
						break;
					case ALL_TRACKS:
						mi = sm.findItem( R.id.repeat_mode_all );
						break;
					default:
						mi = sm.findItem( R.id.repeat_mode_off );
						break;
				}
				if ( mi != null ) {
					mi.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}


	// Indicate whether track info dialog is displayed
	boolean showingTrackInfo;

	// Texts shown in the track info dialog
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog. It is saved across recreation and applied again after
	 * the description is filled in.
	 */
	int    trackInfoScrollY;

	// Remember item for which we're getting information
	AudioItem pendingItem;

	// Remember the task for fetching track info
	ControlTask pendingTask;

	// View for track info dialog
	private View trackInfoView;

	// Dialog displayed while fetching track information in a background thread
	static protected final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Forgets the running lookup and the item it is for.
	 */
	void clearTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Called by the lookup listeners and the failure paths. The view work is posted to the
	 * handler, so it runs on the main thread. The progress dialog is removed and the trackInfo
	 * fields are filled, then the info dialog is shown. Artist, album and year are always set
	 * empty here, so those sections stay hidden.
	 */
	void showTrackInfo( final AudioItem item, final StreamInfo info ) {
		clearTrackInfo();
		// handler is final and set at construction, so the post always happens.
		if ( handler != null ) {
			handler.post( new Runnable() {
				public void run() {
					removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
					String trackTitle = "";
					String shoutcast = "";
					// The comparison with StreamInfo.empty() uses ==, so it matches that instance
					// by reference; any other empty info is formatted as real data.
					if ( info == null || info == StreamInfo.empty() ) {
						trackTitle = item.title;
					} else {

						// Build title text
						final String LINE_END = System.getProperty( "line.separator" );
						// The song title goes after two line separators; for example, item "Radio"
						// with song "Tune" gives "Radio", a blank line, then "Tune".
						String songTitle = info.getSongTitle();
						if ( songTitle.length() > 0 ) {
							trackTitle = item.title + LINE_END + LINE_END + songTitle;
						} else {
							trackTitle = item.title;
						}

						// Build shoutcast text
						shoutcast =
							getString( info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline )
							+ LINE_END
							+ getString( R.string.metadata_current_listeners, Integer.valueOf( info.currentListeners ), Integer.valueOf( info.uniqueListeners ) )
							+ LINE_END
							+ getString( R.string.metadata_peak_listeners, Integer.valueOf( info.peakListeners ) )
							+ LINE_END
							+ getString( R.string.metadata_max_listeners, Integer.valueOf( info.maxListeners ) )
							+ LINE_END
							+ getString( R.string.metadata_bitrate, Integer.valueOf(  info.bitrate ) );
					}
					// These assignments replace everything restored or left from a previous
					// lookup, so the dialog only ever shows this item.
					trackInfoTitle = trackTitle;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog for this id then copies the fields into the views.
					showDialog( TRACK_INFO_DIALOG_ID );
					hasNewTrackHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * Distinct from GETTING_TRACK_INFO_DIALOG_ID (3), because showDialog caches one dialog per id.
	 */
	static protected final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * showDialog builds each dialog only once per id, and its contents are filled later in
	 * onPrepareDialog. Closing the info dialog with OK or Back clears showingTrackInfo, so it is
	 * not shown again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		switch ( id ) {
			case TRACK_INFO_DIALOG_ID: {

				// Create custom view for track information dialog
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

				return new android.support.v7.app.AlertDialog.Builder( this )
					.setTitle( R.string.audio_context_menu_track_info )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener() {
						public void onCancel( DialogInterface dialog ) {
							showingTrackInfo = false;
						}
					} )
					.create();

			}

			// An indeterminate spinner shown while the lookup runs. Cancelling it stops the task
			// and forgets the item.
			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog pd = new ProgressDialog( this );
				pd.setMessage( getString( R.string.getting_track_info ) );
				pd.setIndeterminate( true );
				pd.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel( DialogInterface dialog ) {
							// With no task running, cancelling does nothing more and pendingItem
							// is kept.
							if ( pendingTask != null ) {
								pendingTask.cancel( true );
								pendingTask = null;
								pendingItem = null;
								removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
							}
						}
					}
				);
				return pd;

		}

		return super.onCreateDialog( id );
	}

	/**
	 * Fills the open track info dialog's views from the trackInfo fields; sections without text
	 * are hidden.
	 */
	void updateTrackInfoViews() {
		// Does nothing while the dialog is not marked as showing or its view has not been inflated
		// yet.
		if ( showingTrackInfo && trackInfoView != null ) {

			// Set the title
			TextView tv = (TextView)trackInfoView.findViewById( R.id.title_text );
			if ( tv != null ) {
				// An empty or null title falls back to R.string.track_has_no_title.
				tv.setText(
					trackInfoTitle != null && trackInfoTitle.length() > 0
					? trackInfoTitle
					: getString( R.string.track_has_no_title )
				);
			}

			// Artist
			View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
			View artistRule = trackInfoView.findViewById( R.id.artist_line );
			tv = (TextView)trackInfoView.findViewById( R.id.artist_text );

			// Each section's heading, rule and text are shown or hidden together, so an empty
			// field leaves no gap in the dialog.
			if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
				if ( artistHeading != null ) {
					artistHeading.setVisibility( View.VISIBLE );
				}
				if ( artistRule != null ) {
					artistRule.setVisibility( View.VISIBLE );
				}
				if ( tv != null ) {
					tv.setText( trackInfoArtist );
					tv.setVisibility( View.VISIBLE );
				}
			} else {
				if ( artistHeading != null ) {
					artistHeading.setVisibility( View.GONE );
				}
				if ( artistRule != null ) {
					artistRule.setVisibility( View.GONE );
				}
				if ( tv != null ) {
					tv.setVisibility( View.GONE );
				}
			}


			// Album
			View albumHeading = trackInfoView.findViewById( R.id.album_heading );
			View albumRule = trackInfoView.findViewById( R.id.album_line );
			tv = (TextView)trackInfoView.findViewById( R.id.album_text );
			if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
				if ( albumHeading != null ) {
					albumHeading.setVisibility( View.VISIBLE );
				}
				if ( albumRule != null ) {
					albumRule.setVisibility( View.VISIBLE );
				}
				if ( tv != null ) {
					tv.setText( trackInfoAlbum );
					tv.setVisibility( View.VISIBLE );
				}
			} else {
				if ( albumHeading != null ) {
					albumHeading.setVisibility( View.GONE );
				}
				if ( albumRule != null ) {
					albumRule.setVisibility( View.GONE );
				}
				if ( tv != null ) {
					tv.setVisibility( View.GONE );
				}
			}

			// Year
			View yearHeading = trackInfoView.findViewById( R.id.year_heading );
			View yearRule = trackInfoView.findViewById( R.id.year_line );
			tv = (TextView)trackInfoView.findViewById( R.id.year_text );
			if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
				if ( yearHeading != null ) {
					yearHeading.setVisibility( View.VISIBLE );
				}
				if ( yearRule != null ) {
					yearRule.setVisibility( View.VISIBLE );
				}
				if ( tv != null ) {
					tv.setText( trackInfoYear );
					tv.setVisibility( View.VISIBLE );
				}
			} else {
				if ( yearHeading != null ) {
					yearHeading.setVisibility( View.GONE );
				}
				if ( yearRule != null ) {
					yearRule.setVisibility( View.GONE );
				}
				if ( tv != null ) {
					tv.setVisibility( View.GONE );
				}
			}

			// Shoutcast
			View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
			View shoutcastRule = trackInfoView.findViewById( R.id.shoutcast_line );
			tv = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
			if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
				if ( shoutcastHeading != null ) {
					shoutcastHeading.setVisibility( View.VISIBLE );
				}
				if ( shoutcastRule != null ) {
					shoutcastRule.setVisibility( View.VISIBLE );
				}
				if ( tv != null ) {
					tv.setText( trackInfoShoutcast );
					tv.setVisibility( View.VISIBLE );
				}
			} else {
				if ( shoutcastHeading != null ) {
					shoutcastHeading.setVisibility( View.GONE );
				}
				if ( shoutcastRule != null ) {
					shoutcastRule.setVisibility( View.GONE );
				}
				if ( tv != null ) {
					tv.setVisibility( View.GONE );
				}
			}

			// Description
			View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
			View descriptionRule = trackInfoView.findViewById( R.id.description_line );
			tv = (TextView)trackInfoView.findViewById( R.id.description_text );
			if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
				if ( descriptionHeading != null ) {
					descriptionHeading.setVisibility( View.VISIBLE );
				}
				if ( descriptionRule != null ) {
					descriptionRule.setVisibility( View.VISIBLE );
				}
				if ( tv != null ) {
					tv.setText( trackInfoDescription );
					tv.setVisibility( View.VISIBLE );
					final ScrollView scrollView = ( ScrollView )trackInfoView.findViewById( R.id.scrollview );
					if ( scrollView != null ) {
						// The scroll is posted so it runs after layout, when the new text has a
						// height to scroll within.
						scrollView.post( new Runnable() {
							public void run() {
								scrollView.scrollTo( 0, trackInfoScrollY );
							}
						} );
					}
				}
			} else {
				if ( descriptionHeading != null ) {
					descriptionHeading.setVisibility( View.GONE );
				}
				if ( descriptionRule != null ) {
					descriptionRule.setVisibility( View.GONE );
				}
				if ( tv != null ) {
					tv.setVisibility( View.GONE );
				}
			}

		}
	}

	/**
	 * Runs on every showDialog. For the info dialog it refreshes the views. For the progress
	 * dialog it starts a lookup for pendingItem: live streams fetch stream info online unless
	 * their uri equals lastBadHtml, assets read metadata from an AssetFileDescriptor, and other
	 * tracks read it from their uri. Each task reports to a listener that holds only weak
	 * references. With no pendingItem the progress dialog is removed again.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		if ( id == TRACK_INFO_DIALOG_ID ) {
			updateTrackInfoViews();
		} else if ( id == GETTING_TRACK_INFO_DIALOG_ID && pendingItem != null ) {
			AudioItem item = pendingItem;
			// Live streams have no file to read, so their info comes from the online task instead.
			if ( item.type.isLiveStream() ) {
				if ( hasNewTrackHtml( item.uri ) ) {
					pendingItem = item;
					OnlineResultListener onlineResultListener = new OnlineResultListener( this, item );
					LiveInfoTask onlineInfoTask = new LiveInfoTask( onlineResultListener );
					pendingTask = onlineInfoTask;
					// The task is kept in pendingTask, so both the dialog's cancel and onDestroy
					// can stop it.
					onlineInfoTask.execute( new String[] { item.uri } );
				} else {
					// A uri equal to lastBadHtml skips the network and shows only the plain item
					// title.
					showTrackInfo( item, StreamInfo.empty() );
				}
			} else {
				pendingItem = item;
				TrackResultListener listener = new TrackResultListener( this, item );

				// If track is an asset, extract meta data from the local copy, otherwise
				// read the track information from its location
				if ( item.isAsset() ) {
					// Set before the file is opened, and cleared again if opening fails.
					AssetInfoTask task = new AssetInfoTask( listener );
					pendingTask = task;
					try {
						// Asset paths are relative to the playlist folder. For example, folder
						// "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder uses
						// the uri alone.
						String filename = item.uri;
						String prefix = playlist != null ? playlist.folder : null;
						if ( prefix != null && !"".equals( prefix ) ) {
							filename = prefix + "/" + filename;
						}
						AssetFileDescriptor descriptor = getAssets().openFd( filename );
						task.execute( new AssetFileDescriptor[] { descriptor } );
					} catch ( IOException ioe ) {
						// An asset that cannot be opened falls back to the plain info dialog,
						// posted so it runs after this prepare call returns.
						ioe.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if ( handler != null ) {
							handler.post( new AssetFailureRunnable( this, item ) );
						}
					}
				} else {
					FileMetadataTask task = new FileMetadataTask( listener );
					pendingTask = task;
					task.execute( new String[] { item.uri } );
				}

			}
		} else if ( id == GETTING_TRACK_INFO_DIALOG_ID ) {
			if ( handler != null ) {
				// Posted so that the removal happens after this prepare call returns.
				handler.post( new NoPendingItemRunnable( this ) );
			}
		}

	}
	/**
	 * Holds the activity weakly, so a queued runnable does not keep a destroyed activity alive; in
	 * that case it does nothing.
	 */
	private static class NoPendingItemRunnable implements Runnable {
		WeakReference<Audio549881> activityRef;
		public NoPendingItemRunnable( Audio549881 activity ) {
			activityRef = new WeakReference<Audio549881>( activity );
		}
		@Override
		public void run() {
			Audio549881 activity = activityRef.get();
			if ( activity != null ) {
				activity.removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
			}
		}
	}
	/**
	 * Same weak-reference pattern for both the activity and the item. If either is gone by the
	 * time it runs, nothing is shown.
	 */
	private static class AssetFailureRunnable implements Runnable {
		WeakReference<Audio549881> activityRef;
		WeakReference<AudioItem> itemRef;
		public AssetFailureRunnable( Audio549881 activity, AudioItem item ) {
			activityRef = new WeakReference<Audio549881>( activity );
			itemRef = new WeakReference<AudioItem>( item );
		}
		@Override
		public void run() {
			Audio549881 activity = activityRef.get();
			AudioItem  item = itemRef.get();
			if ( activity != null && item != null ) {
				activity.removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
				activity.showTrackInfo( item, null );
			}
		}
	}
	/**
	 * Forwards a finished metadata lookup to Audio549881_TrackInfoMetadataListener. The result is
	 * cast to TrackMetadata, so the task must deliver that type or null.
	 */
	static class TrackResultListener implements ControlTask.TaskListener {

		WeakReference<Audio549881>   activityRef;
		WeakReference<AudioItem> itemRef;

		public TrackResultListener( Audio549881 activity, AudioItem item ) {
			activityRef = new WeakReference<Audio549881>( activity );
			itemRef = new WeakReference<AudioItem>( item );
		}

		@Override
		public final void onTaskStarted() {}

		/**
		 * Does nothing once the activity or the item has been collected.
		 */
		@Override
		public final void onTaskFinished( final Object info ) {
			Audio549881 activity = activityRef.get();
			AudioItem  item = itemRef.get();
			if ( activity != null && item != null ) {
				new Audio549881_TrackInfoMetadataListener( activity, item ).onMetadata( ( TrackMetadata )info );
			}
		}

		// A failed lookup finishes with a null result; a cancelled one shows nothing
		@Override
		public final void onTaskCancelled( final Object info ) {}

	}

	/**
	 * Uri compared by hasNewTrackHtml, and saved and restored under the LastBad7Html key. volatile
	 * makes a write from another thread visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Returns false for a null uri or one equal to lastBadHtml. While lastBadHtml is null, every
	 * non-null uri counts as new.
	 */
	boolean hasNewTrackHtml( String uri ) {
		return uri != null && !uri.equals( lastBadHtml );
	}

	/**
	 * Casts the result to StreamInfo and passes it on to showTrackInfo, which also handles a null
	 * result.
	 */
	private static class OnlineResultListener implements ControlTask.TaskListener {

		WeakReference<Audio549881>   activityRef;
		WeakReference<AudioItem> itemRef;

		public OnlineResultListener( Audio549881 activity, AudioItem item ) {
			activityRef = new WeakReference<Audio549881>( activity );
			itemRef = new WeakReference<AudioItem>( item );
		}

		@Override
		public final void onTaskStarted() {}

		/**
		 * Does nothing once the activity or the item has been collected.
		 */
		@Override
		public final void onTaskFinished( final Object info ) {
			Audio549881 activity = activityRef.get();
			AudioItem  item = itemRef.get();
			if ( activity != null && item != null ) {
				activity.showTrackInfo( item, ( StreamInfo )info );
			}
		}

		// A failed lookup finishes with a null result; a cancelled one shows nothing
		@Override
		public final void onTaskCancelled( final Object info ) {}

	}

	// Context menu groups, also used as permission request codes
	private static final int MENU_TRACK_INFO_GROUP   = 6;
	/**
	 * Group values must stay distinct from each other and from the numeric groups 11 to 19 handled
	 * in onContextItemSelected, or one switch branch would take another's items.
	 */
	private static final int MENU_RINGTONE_GROUP     = 1;
	private static final int MENU_NOTIFICATION_GROUP = 2;
	private static final int MENU_ALARM_GROUP        = 3;
	private static final int MENU_SHARE_GROUP        = 4;

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( !"net.mivorio.dev715649.app992346.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				"net.mivorio.dev715649.app992346.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
	 * reapply the stored modes, and sync it into the service and the adapter. NOT_LOADED starts an
	 * expansion from resources. An ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			boolean syncService = true;
			// The load result also re-saves the playlist and refreshes the controls.
			if ( "net.mivorio.dev715649.app992346.Audio549881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {

				// Only hand the new playlist to a service that plays no other playlist
				if (
					audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs( playlist )
				) {
					// syncService is decided before playlist is replaced, so the service is
					// compared against the old local list.
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				// The loaded playlist is read from the manager's static field, not from the
				// broadcast.
				Playlist loaded = Audio549881_PlaylistManager.getCurrentPlaylist();
				if ( loaded != null ) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncServicePlaylist( playlist );
					refreshAdapter();
					updateModeIcons();
					savePlaylist();
					if ( syncService ) {
						// syncService true means a service is bound and holds either no playlist
						// or one sameAs the old local list, so it takes the new one as well.
						audioService.setPlaylist( playlist );
						audioService.errorCount = 0;
					}
					updatePlaybackUi();
					// Blinking resumes when the service is paused on the newly adopted playlist.
					if ( audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused ) {
						startBlinking();
					}
				}
				return;
			}
			// No saved playlist could be loaded, so one is expanded from the resources instead.
			if ( "net.mivorio.dev715649.app992346.Audio549881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				expandPlaylist();
				return;
			}
			// Same adoption as for LOADED, except that the playlist is not saved again here,
			// because expandPlaylist asked the manager to save after expanding.
			if ( "net.mivorio.dev715649.app992346.Audio549881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				if (
					audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs( playlist )
				) {
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist expanded = Audio549881_PlaylistManager.getCurrentPlaylist();
				if ( expanded != null ) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncServicePlaylist( playlist );
					refreshAdapter();
					updateModeIcons();
					if ( syncService ) {
						audioService.setPlaylist( playlist );
						audioService.errorCount = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
				return;
			}
			// PLAYLIST_SAVED needs no handling and falls through to the end.
			if (
				!"net.mivorio.dev715649.app992346.Audio549881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
				&& "net.mivorio.dev715649.app992346.Audio549881.PlaylistManager.broadcast.ERROR".equals( action )
			) {
				String status = intent.getStringExtra( "net.mivorio.dev715649.app992346.PlaylistManager.extra.STATUS" );
				if ( status != null ) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant; a missing status skips the switch.
					switch ( PlaylistStatus.valueOf( status ) ) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds this playlist. State names must match
	 * AudioService.PlayerState constants; valueOf throws on a missing or unknown name.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			// Broadcasts about another playlist are dropped before the action is even examined.
			if ( !isServicePlayingPlaylist() ) {
				return;
			}
			if ( "net.mivorio.dev715649.app992346.broadcast.STATE_CHANGED".equals( action ) ) {
				String state = intent.getStringExtra( "net.mivorio.dev715649.app992346.extra.STATE" );
				intent.getIntExtra( "net.mivorio.dev715649.app992346.extra.PLAYER_TYPE", 0 );
				// A missing state extra makes valueOf throw, as does an unknown name.
				switch ( AudioService.PlayerState.valueOf( state ) ) {
					// Preparing shows the pause button early, sets the new title, and resets
					// progress to 0:00 before the track is ready.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						stopBlinking();
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;
					// A real title is blanked; the no-track placeholder is left as it is.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons( false );
						stopBlinking();
						// The placeholder check keeps a stopped, empty player showing "no track"
						// instead of a blank line.
						if ( currentTitle != null && !currentTitle.equals( getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;
					// updatePlaybackUi resizes the seek bar to the new track and restarts the
					// progress loop.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;
					// A paused player shows the play button and a blinking elapsed time.
					case Paused:
						updatePlayPauseButtons( false );
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are rebound after every state change, so the list reflects the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ( "net.mivorio.dev715649.app992346.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( seekBar != null ) {
					// The position defaults to 0 when the extra is missing. The seek bar is only
					// moved once it has been looked up.
					int position = intent.getIntExtra( "net.mivorio.dev715649.app992346.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTime( TimeFormat.format( position ) );
				}
				return;
			}
			if ( "net.mivorio.dev715649.app992346.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String text = intent.getStringExtra( "net.mivorio.dev715649.app992346.extra.NOW_PLAYING_TEXT" );
				// While the service is stopped and a real title is shown, the new text is dropped
				// and the title is blanked, matching the Stopped case above.
				if ( text != null && text.length() != 0 ) {
					if (
						audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& currentTitle != null && !currentTitle.equals( getString( R.string.no_track ) )
					) {
						text = "";
					}
				} else {
					// Empty or missing text shows the no-track placeholder.
					text = getString( R.string.no_track );
				}
				setTrackTitle( text );
				return;
			}
			// TRACK_CHANGED itself causes no change here.
			if (
				!"net.mivorio.dev715649.app992346.broadcast.TRACK_CHANGED".equals( action )
				&& "net.mivorio.dev715649.app992346.broadcast.ERROR".equals( action )
			) {
				// A null message leaves the title unchanged.
				String message = intent.getStringExtra( "net.mivorio.dev715649.app992346.extra.ERROR_MESSAGE" );
				if ( message != null ) {
					setTrackTitle( message );
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the cached files
	// and with the playback state of the service
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be assigned before execute, because doInBackground dereferences it without a check.
		 */
		Audio549881 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on a worker thread and reads the activity's playlist and services directly. For
		 * each tracked uri, a cached entry is unmarked when caching is off or its file is gone,
		 * and a DOWNLOADED entry is marked cached when the file is kept or reset to NONE
		 * otherwise. With a bound audio service it also starts queued downloads, stops PLAYING or
		 * STREAMING entries that are no longer current, and writes the live state of the current
		 * item. Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground( final Object[] params ) {

			boolean modified = false;
			// Without a playlist or a cache service nothing is checked and false is returned.
			if ( activity.playlist != null && activity.cacheService != null ) {
				final boolean keep = CachePolicy.isCacheEnabled();
				final boolean autoDownload = CachePolicy.isDownloadEnabled();
				if ( activity.audioService != null ) {
					final boolean serviceIsOurs = activity.playlist.sameAs( activity.audioService.getPlaylist() );
					// When the service holds another list, an empty item is matched instead, so no
					// row counts as current.
					final AudioItem current = serviceIsOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int n = activity.playlist.size();
					// isCancelled is checked on every pass, so the cancel in onStop ends the loop
					// early.
					for ( int i = 0; i < n && !isCancelled(); i++ ) {
						final AudioItem item = activity.playlist.getItem( i );
						if ( item == null ) {
							continue;
						}
						final String uri = item.uri;
						final boolean isCurrent = item.matches( current );
						// Untracked uris are skipped by the cache checks, but can still receive
						// the current item's live state below.
						if ( activity.cacheService.isTracked( uri ) ) {
							final CacheItem cacheItem = activity.cacheService.getItem( uri );
							// A cached entry stays marked only while caching is enabled and its
							// file still exists.
							if ( cacheItem.cached ) {
								if ( !( keep && activity.cachedFileExists( cacheItem.fileName ) ) ) {
									activity.cacheService.setCacheMarked( uri, false );
									modified = true;
								}
							} else if ( cacheItem.state == CacheItem.CacheItemState.DOWNLOADED ) {
								// A finished download becomes a cached entry only when caching is
								// kept and the file is present; otherwise its state is reset to
								// NONE.
								if ( keep && activity.cachedFileExists( cacheItem.fileName ) ) {
									activity.cacheService.setCacheMarked( uri, true );
								} else {
									activity.cacheService.setItemState( uri, CacheItem.CacheItemState.NONE );
								}
								modified = true;
							}
							final CacheItem.CacheItemState cacheState = cacheItem.state;
							// Queued items are only downloaded while auto-download is on, and
							// never for live streams or items that cannot be downloaded.
							if ( autoDownload && cacheState == CacheItem.CacheItemState.QUEUED ) {
								if ( item.isDownloadable() && !item.type.isLiveStream() ) {
									activity.cacheService.download( item.uri );
								}
							} else if (
								(
									cacheState == CacheItem.CacheItemState.PLAYING
									|| cacheState == CacheItem.CacheItemState.STREAMING
								)
								&& ( !serviceIsOurs || !isCurrent )
							) {
								// An entry still marked PLAYING or STREAMING that is not the
								// service's current track is set to STOPPED.
								activity.cacheService.setItemState( uri, CacheItem.CacheItemState.STOPPED );
								modified = true;
							}
						}
						// The current item takes the service's live state: STREAMING or PLAYING
						// while playing, depending on isStreaming, and PAUSED while paused.
						if ( serviceIsOurs && isCurrent ) {
							CacheItem.CacheItemState state;
							if ( activity.audioService.isPlaying() ) {
								state = activity.audioService.isStreaming()
								? CacheItem.CacheItemState.STREAMING
								: CacheItem.CacheItemState.PLAYING;
							} else if ( activity.audioService.isPaused() ) {
								state = CacheItem.CacheItemState.PAUSED;
							} else {
								// A current item that is neither playing nor paused keeps whatever
								// state it has, and modified is not set.
								continue;
							}
							activity.cacheService.setItemState( uri, state );
							modified = true;
						}
					}
				} else {
					// Without an audio service only the file-based marking is done; play states
					// are left as they are.
					final int n = activity.playlist.size();
					for ( int i = 0; i < n && !isCancelled(); i++ ) {
						final AudioItem item = activity.playlist.getItem( i );
						if ( item == null ) {
							continue;
						}
						final String uri = item.uri;
						if ( activity.cacheService.isTracked( uri ) ) {
							final CacheItem cacheItem = activity.cacheService.getItem( uri );
							if ( cacheItem.cached ) {
								if ( keep && activity.cachedFileExists( cacheItem.fileName ) ) {
									continue;
								}
								activity.cacheService.setCacheMarked( uri, false );
							} else {
								if ( cacheItem.state != CacheItem.CacheItemState.DOWNLOADED ) {
									continue;
								}
								if ( keep && activity.cachedFileExists( cacheItem.fileName ) ) {
									activity.cacheService.setCacheMarked( uri, true );
								} else {
									activity.cacheService.setItemState( uri, CacheItem.CacheItemState.NONE );
								}
							}
							modified = true;
						}
					}
				}
			}
			return new Boolean( modified );
		}

		/**
		 * Runs on the main thread. A cancelled task, or one that changed nothing, leaves the list
		 * as it is.
		 */
		@Override
		protected final void onPostExecute( Object param ) {
			final Boolean changed = ( ( Boolean )param );
			// Unboxing the result relies on doInBackground always returning a Boolean, which it
			// does on every path.
			if ( !isCancelled() && changed && activity.recyclerView != null ) {

				// Refresh display if anything has changed
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}

			}
		}

	}

}
