package net.mivorio.dev715649.app992346;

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

public class Audio549883 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sAutoPlayReady = true;
	/**
	 * A single checker shared by every instance of this activity; isParentReachable asks it about
	 * the parent under the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means the resource id has not been looked up yet; onCreate fills it, and the share
	 * fallbacks pass it to AppInfo.getAppName.
	 */
	int appNameResId = -1;
	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) of a set-as-sound request that is waiting
	 * on a dialog or permission callback, and below it the track index; both are -1 when nothing
	 * is pending, and every deny, cancel or completion path resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private PlaybackType playerType = PlaybackType.STREAM;
	/**
	 * Kept and reused so that quick successive messages replace the text of one toast instead of
	 * queueing several.
	 */
	private Toast toast = null;
	/**
	 * Both colors are overwritten by applyToolbarTheme: activeColor tints buttons, title and
	 * times, while inactiveColor tints the shuffle and repeat indicators when their mode is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Mirrors the last text given to setTrackTitle, even when no title view was found; it is
	 * compared with the no_track string to decide whether to overwrite the title and is saved
	 * across recreation.
	 */
	private String statusText;
	/**
	 * Root of the track info dialog, inflated in onCreateDialog(2); refreshTrackInfoViews fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog; reset to 0 for each new lookup, restored after
	 * recreation and applied by a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track info dialog, set by showTrackInfo or by the file metadata listener
	 * and saved in the instance state; an empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info lookup the progress dialog 3 is waiting on; non-null means a lookup is
	 * pending, and it is saved as a parcelable so a recreated activity restarts the lookup.
	 */
	AudioItem pendingTrack;

	/**
	 * serviceBinding is set as soon as bindService is issued and serviceBound once the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the context menu entries and the share action; onCreateItemContextMenu and
	 * onContextItemSelected both check them.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;
	/**
	 * Used for all receiver registration, so the activity only hears broadcasts sent inside this
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True while the track info dialog should be up; its OK button and cancel clear it, and
	 * onCreate uses it to pass a zero age to loadPlaylist.
	 */
	boolean showingTrackInfo;
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the UI thread; the info task listeners
	 * post through it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * This activity's list; it can be replaced by the list the manager loads or by the service's
	 * own object when onServiceConnected finds them to be the same playlist.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService playerService;
	private AudioCacheService cacheService;
	/**
	 * The running metadata lookup, if any; cancelling dialog 3 or destroying the activity cancels
	 * it.
	 */
	ControlTask infoTask;
	private CacheSyncTask cacheSyncTask;

	/**
	 * URI of the last live stream whose lookup returned no metadata, so isNewHtml can skip asking
	 * again; written from the task callback, hence volatile.
	 */
	volatile String lastBadHtml;
	private int displayRotation = -1;
	/**
	 * Refresh entry of the options menu, null before the menu exists or when refresh is removed;
	 * updateRefreshItem and hideProgress swap a spinner in and out of it.
	 */
	private MenuItem refreshItem;
	/**
	 * Keeps the refresh entry in the menu; only expandable playlists set it.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
	 * spinner when it sees it, and hideProgress clears it.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	private boolean cacheBound;
	private boolean retainingConfig;
	/**
	 * pendingAutoPlay asks for track 0 once the playlist and service are both ready; onCreate sets
	 * it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
	 * onServiceConnected or refreshList first has both the playlist and the service consumes it.
	 */
	private int autoPlayTrack = -1;
	private BoundServiceInfo serviceInfo;

	/**
	 * Connection to the player; the service object comes from the binder's reference and can be
	 * null, which the checks below allow for.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			playerService = (AudioService) binder.reference.get();
			serviceBound = true;
			// Views are refreshed before the playlists are reconciled below, so they first show
			// whatever the service was already playing.
			refreshPlayerViews();

			// A track of ours left paused restarts the elapsed-time blinking when the activity
			// returns.
			if (playerService != null && isServicePlaylistOurs() &&
				playerService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// If the service holds a non-empty list that is the same playlist, the activity adopts
			// the service's object so both share one current index; if the service holds nothing,
			// it gets ours. A different non-empty list is left untouched, so other playback goes
			// on.
			if (playlist != null && playerService != null)
			{
				Playlist serviceList = playerService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.sameAs(serviceList))
					{
						playlist = serviceList;
						playerService.errorCount = 0;
						playerService.setPendingResume(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					playerService.setPlaylist(playlist);
					playerService.errorCount = 0;
					playerService.setPendingResume(false);
				}

				// An explicit track wins over the generic request for track 0, and both are
				// cleared so a later reconnect does not start playback again; unlike refreshList,
				// no stopped or paused check is made here.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Icons follow the stored preferences, which getShuffleMode and getRepeatMode read
			// before the playlist or service.
			Playlist.PlayOrder mode = getShuffleMode();
			updateShuffleIcon(mode);
			Playlist.RepeatMode repeat = getRepeatMode();
			updateRepeatIcon(repeat);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; playerService keeps its reference, so later null checks
			// still pass.
			serviceBound = false;
		}
	};
	/**
	 * Connection to the download cache service, bound in onStart alongside the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.reference.get();
			cacheBound = true;
			// The service is switched to the common cache file first, then this activity's own
			// cache file is merged into it.
			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio549883_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			serviceInfo = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible; the Paused state
	 * starts it, and stopBlink stops it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Sets a track as a sound once the storage permission is granted.
	 * @param type Which menu group asked (1 ringtone, 2 notification, 3 alarm).
	 * @param id The index of the track.
	 */
	private void startSaveWithPermission(int type, int id)
	{
		// Stored before the permission check so onRequestPermissionsResult, which gets only the
		// request code, can find the track index.
		pendingRequestCode = type;
		pendingRequestArg = id;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// When the system wants a rationale, the request waits for the user's OK; the dialog's
			// OK passes the stored group as request code, so the permission result is routed by
			// group.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio549883.this,
									new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request),
					listener,
					canceler);
			}
			else
			{
				// Request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
			// The sound is set later, in onRequestPermissionsResult, once the user answers.
			return;
		}
		// Permission is granted
		switch (type)
		{
			// Menu groups map to RingtoneManager types: 1 to ringtone, 2 to notification, 3 to
			// alarm.
			case 1:
				setAsSound(id, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(id, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Done with the request, so nothing is replayed by a later permission or settings result.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * its age limit; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("net.mivorio.dev715649.app992346.Audio549883.PlaylistManager.action.LOAD",
			null, this, Audio549883_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev715649.app992346.PlaylistManager.extra.FILENAME",
			"Audio549883_playlist.json");
		intent.putExtra("net.mivorio.dev715649.app992346.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	/**
	 * Asks the user to allow this app to change system settings.
	 */
	private void requestWriteSettings(int type, int id)
	{
		// The track and group are kept because the system settings screen returns only a result
		// code, to onActivityResult.
		pendingRequestCode = type;
		pendingRequestArg = id;
		// OK opens the system screen for this package with request code 50, which onActivityResult
		// matches before it resumes with the storage permission step.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev715649.app992346"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			listener,
			canceler);
	}

	/**
	 * Builds and shows the OK/Cancel dialog used by both permission paths.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener canceler)
	{
		AlertDialog.Builder builder =
			new AlertDialog.Builder(this);
		builder.setMessage(message);
		// Both buttons share one listener, which tells them apart by its which argument; back or
		// touching outside goes to the cancel listener.
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(canceler);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void updateControls(boolean playing)
	{
		// Pause is shown only when playing and the service plays our list, so playback started
		// elsewhere shows Play here; exactly one of the two buttons is visible.
		boolean ourTrackPlaying = (playing && isServicePlaylistOurs());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (ourTrackPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (ourTrackPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks if this is a page we need to retrieve track data from, that is,
	 * one that is not the last page which produced no metadata.
	 */
	private boolean isNewHtml(String requestUrl)
	{
		// A null URI counts as not new, so onPrepareDialog shows empty info for such a stream
		// without a lookup.
		return (requestUrl != null && !requestUrl.equals(lastBadHtml));
	}

	private boolean isCachedFilePresent(String path)
	{
		// Needs the cache service bound as well as a non-empty path to an existing file; with the
		// service unbound it reports false even if the file is there.
		return cacheService != null && path != null && path.length() > 0 &&
			new File(path).exists();
	}

	private void showToast(String text)
	{
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Asks the ringtone service to set a track as a sound.
	 * @param index The index of the track in the playlist.
	 * @param type What kind of sound we are setting (a RingtoneManager type).
	 */
	private void setAsSound(int index, int type)
	{
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// telephony for a ringtone; only then is SetRingtoneService started, and it replies by
		// broadcast to SetRingtoneReceiver.
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (item != null)
				{
					// Live streams cannot become a sound. A ringtone also needs a device
					// that has telephony.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() &&
						type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// The item, the playlist's asset folder and the RingtoneManager type are
						// all the service gets.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev715649.app992346.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev715649.app992346.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev715649.app992346.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Displays a dialog with track info.
	 * @param item The track we are showing info for.
	 * @param info The track info obtained from looking up the metadata online.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Clears the lookup first, so a later cancel of the progress dialog finds no task to
		// cancel.
		endTrackInfoLookup();
		if (handler != null)
		{
			// Posted because this runs from a task callback; removing dialog 3 and showing dialog
			// 2 must happen on the UI thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String title = "";
					String shoutcast = "";
					// StreamInfo.empty() is compared by identity, as returned by the lookup for a
					// stream without metadata.
					if (info == null || info == StreamInfo.empty())
					{
						title = item.title;
					}
					else
					{
						String eol = System.getProperty("line.separator");
						title = item.title;
						if (info.getSongTitle().length() > 0)
						{
							// The song title goes below the item title after a blank line, e.g.
							// "Jazz FM" and "Blue" become "Jazz FM", an empty line, then "Blue".
							title += eol + eol + info.getSongTitle();
						}
						// Five lines joined by the line separator: online or offline, current and
						// unique listeners, peak, maximum and bitrate.
						shoutcast = getString((info.online != 0) ?
							R.string.metadata_status_online : R.string.metadata_status_offline) +
							eol + getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) +
							eol + getString(R.string.metadata_peak_listeners,
							info.peakListeners) +
							eol + getString(R.string.metadata_max_listeners,
							info.maxListeners) +
							eol + getString(R.string.metadata_bitrate,
							info.bitrate);
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Streams have no artist, album or year here, so these are blanked and
					// refreshTrackInfoViews hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					scrollTrackInfoToTop();
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	private void updateShuffleIcon(Playlist.PlayOrder shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// SEQUENTIAL and unknown modes reset the drawable and use the inactive tint; SHUFFLE
			// only switches the tint.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.PlayOrder shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			// Only a switch to SHUFFLE reorders the list; SEQUENTIAL just changes the play order
			// field.
			playlist.playOrder = shuffleMode;
			if (shuffleMode == Playlist.PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		// The service's copy is updated too, so the change takes effect in ongoing playback.
		Playlist servicePlaylist = ((playerService != null) ?
			playerService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.playOrder = shuffleMode;
			// Skipped when hasSameItems reports the two lists match. After onServiceConnected they
			// can be the same object, which this call has already shuffled.
			if (shuffleMode == Playlist.PlayOrder.SHUFFLE &&
				(playlist == null || !servicePlaylist.hasSameItems(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		// The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it first; commit
		// writes synchronously.
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.getColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(color);
					repeatButton.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// The service, the local playlist and the REPEAT_MODE preference all get the mode, so
		// whichever getRepeatMode consults agrees.
		if (playerService != null)
		{
			playerService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void applyToolbarTheme(int colorToMatch)
	{
		// -1 means no swatch color: the toolbar theme's primary text color is used, and if that
		// theme attribute does not resolve, activeColor keeps its previous value.
		if (colorToMatch == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this,
				R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				colorToMatch = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				activeColor = colorToMatch;
			}
		}
		else
		{
			activeColor = colorToMatch;
		}
		// Without a resolvable toolbar theme the inactive tint is the same as the active one.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this,
			R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.blendColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
		}

		// Tints every control; shuffle and repeat get the inactive color here and are repainted by
		// mode later in updateShuffleIcon and updateRepeatIcon.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(activeColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(activeColor,
				PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(activeColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(activeColor);
		}
		ImageView leftArrow = (ImageView) findViewById(R.id.prev);
		if (leftArrow != null)
		{
			leftArrow.setColorFilter(activeColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView rightArrow = (ImageView) findViewById(R.id.next);
		if (rightArrow != null)
		{
			rightArrow.setColorFilter(activeColor,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(inactiveColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(inactiveColor,
				PorterDuff.Mode.SRC_IN);
		}


		TextView duration = (TextView) findViewById(R.id.time_total);
		if (duration != null)
		{
			duration.setTextColor(activeColor);
		}
	}

	private void setTrackTitle(String title)
	{
		// Stored before the view lookup so statusText stays current even when the view is missing.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private String getNowPlayingText(AudioItem track)
	{
		String nowPlaying = "";
		if (track != null)
		{
			String title = track.title;
			if (title == null || title.length() <= 0)
			{
				// Without a title, fall back to the track's address.
				String uri = track.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlaying = track.uri;
				}
			}
			else
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Extra fields go in parentheses in the order album, artist, year, comma
				// separated: title "Song", no album, artist "Ann", year "1999" gives "Song (Ann,
				// 1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying += title + " (";
					if (hasAlbum)
					{
						nowPlaying += album;
						if (hasArtist)
						{
							nowPlaying += ", " + artist;
						}
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasArtist)
					{
						nowPlaying += artist;
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				else
				{
					nowPlaying += title;
				}

				// A shareable URI is appended after a space; the title-less case above never
				// appends it twice.
				if (track.hasShareableUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += track.uri;
				}
			}
		}
		// The text is wrapped in the listening_to string; with nothing to show it stays empty.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	private String getSoundName(int type)
	{
		// Gives the name used in error toasts for a RingtoneManager type.
		int resId = 0;
		switch (type)
		{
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
				// Only the RingtoneManager types above are valid; a menu group number such as 3
				// throws here.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void setCurrentTime(String currentTime)
	{
		// The view is looked up once and cached; onStop does not clear it.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	private void resetProgress()
	{
		// Looked up again when onStop has cleared it.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean isServicePlaylistOurs()
	{
		// The central ownership test: false when unbound or without a playlist, otherwise whatever
		// Playlist.sameAs reports for the service's list.
		return (playerService != null && playlist != null &&
			playlist.sameAs(playerService.getPlaylist()));
	}

	/**
	 * Plays a track through the audio service.
	 * @param whichTrack The 0-based index of the track we want to play.
	 */
	private void playTrack(int whichTrack)
	{
		// The index is set on our list first, so the playlist the service receives already points
		// at the chosen track.
		if (playlist != null)
		{
			playlist.setCurrentIndex(whichTrack);
		}
		// The item comes from the adapter; a missing adapter or an index it cannot resolve means
		// nothing is played.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(whichTrack) : null);
		if (item != null)
		{
			// With no service connected only the current index changes; autoplay is retried from
			// onServiceConnected.
			if (playerService != null)
			{
				// The service gets our list and a fresh error count before the play intent, which
				// names the track by TRACK_INDEX; startService keeps playback alive past onStop's
				// unbind.
				playerService.setPlaylist(playlist);
				playerService.errorCount = 0;
				playerService.setPendingResume(false);
				Intent intent = new Intent(playerService.getPlayAction(), null, this,
					playerService.getClass());
				intent.putExtra("net.mivorio.dev715649.app992346.extra.TRACK_INDEX", whichTrack);
				startService(intent);
				// Dropped so the next setTrackTitle looks the title view up again.
				titleView = null;
				// Binding brings a connection callback that refreshes the views; when already
				// bound they are refreshed at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlayerViews();
				}
			}
		}
	}

	/**
	 * Updates the seek bar and elapsed time while a track is playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (playerService != null)
			{
				if (seekBar != null)
				{
					// The runnable reschedules itself every 1000 ms on the seek bar only while the
					// service plays, so pausing ends the loop and refreshPlayerViews starts it
					// again; -1 means no position, shown as 0:00.
					int current = playerService.getCurrentPosition();
					if (current != -1)
					{
						seekBar.setProgress(current);
						setCurrentTime(TimeFormat.format(current));
					}
					else
					{
						seekBar.setProgress(current);
						setCurrentTime("0:00");
					}
					if (playerService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void expandPlaylist()
	{
		// Asks the manager to rebuild the playlist from the resource arrays and save it; the
		// result arrives as PLAYLIST_EXPANDED.
		Intent intent = new Intent("net.mivorio.dev715649.app992346.Audio549883.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio549883_PlaylistManager.class);
		// The skeleton carries name, expand policy, stored modes and the class name as id; the
		// manager is given it through the static setLastPlaylist.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio549883/playlist_992346_715649_549883";
		playlistBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		playlistBuilder.playOrder = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		// Hand the playlist to the manager so the broadcast receiver can pick it up.
		Audio549883_PlaylistManager.setLastPlaylist(playlistBuilder.build());
		intent.putExtra("net.mivorio.dev715649.app992346.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549883_track_files);
		intent.putExtra("net.mivorio.dev715649.app992346.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549883_track_titles);
		intent.putExtra("net.mivorio.dev715649.app992346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549883_track_descriptions);
		intent.putExtra("net.mivorio.dev715649.app992346.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549883_track_types);
		intent.putExtra("net.mivorio.dev715649.app992346.PlaylistManager.extra.FILENAME",
			"Audio549883_playlist.json");
		intent.putExtra("net.mivorio.dev715649.app992346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh spinner, or defers it until the menu exists.
		updateRefreshItem();
	}

	private void refreshList()
	{
		// Without the list view there is nothing to refresh, and no autoplay is attempted.
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio549883));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the position savePosition stored in this activity's private preferences,
		// a different file from getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Autoplay needs both the playlist and the service; otherwise the request waits for
		// onServiceConnected.
		if (playlist != null && playerService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist serviceList = playerService.getPlaylist();
				boolean thisAudioActivityService =
					playlist.sameAs(serviceList);
				// Allowed when the service is stopped, or paused on someone else's list; paused on
				// our own list, the user's paused track is kept and nothing starts.
				boolean autoPlayAllowed = playerService.isStopped() ||
					(playerService.isPaused() && !thisAudioActivityService);

				if (autoPlayAllowed)
				{
					playTrack(autoPlayTrack);
				}
				// The explicit track is consumed even when autoplay was not allowed.
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				Playlist serviceList = playerService.getPlaylist();
				boolean thisAudioActivityService =
					playlist.sameAs(serviceList);
				boolean autoPlayAllowed = playerService.isStopped() ||
					(playerService.isPaused() && !thisAudioActivityService);

				if (autoPlayAllowed)
				{
					playTrack(0);
				}
			}
			else
			{
				// Neither request is pending, so there is nothing to clear.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file shared by any code using the same name, unlike
		// getPreferences(MODE_PRIVATE), which holds the list position.
		return getSharedPreferences("net.mivorio.dev715649.app992346.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.PlayOrder getShuffleMode()
	{
		Playlist.PlayOrder mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A default is given, so mode is set whenever preferences exist; the fallbacks below
			// only apply when getPrefs returns null.
			String value = prefs.getString("PLAYLIST_MODE",
				Playlist.PlayOrder.SEQUENTIAL.name());
			mode = Playlist.PlayOrder.valueOf(value);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.playOrder;
			}
			else if (playerService != null)
			{
				mode = playerService.getPlayOrder();
			}
			else
			{
				mode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String value = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (playerService != null)
			{
				mode = playerService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Saves the list position and player state, so we can come back to it later.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is the one restored; NO_POSITION, as with an empty list,
			// becomes 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
					if (playlist != null)
					{
						// The player state and current index are saved with the scroll position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// Asks the manager to write the playlist to the JSON file read by loadPlaylist.
		Intent intent = new Intent("net.mivorio.dev715649.app992346.Audio549883.PlaylistManager.action.SAVE", null,
			this, Audio549883_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev715649.app992346.PlaylistManager.extra.FILENAME",
			"Audio549883_playlist.json");
		// The playlist reaches the manager through the static setLastPlaylist, so it must be set
		// before the intent is started.
		Audio549883_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's
	 * current track selected when the playlist is the same one it plays.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new list; when the service has no list, the new one
		// is handed over unchanged.
		if (playerService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = playerService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.syncMarker();
				// Callers have already stored newPlaylist in playlist, so this asks whether the
				// service's list differs from it; a list for which sameAs is false is left playing
				// and the method returns.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.sameAs(newPlaylist))
					{
						return;
					}
					// The service's index is kept if it still points at the item the service
					// plays; otherwise the playing item is looked up in the new list by object,
					// then by URI. E.g. service index 3 but playing an item found at 5 in the new
					// list gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
						playerService.getCurrentItem()))
					{
						AudioItem current = playerService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOf(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state so rows render the right state.
				newPlaylist.playerState = playerService.getState();
			}
			// Also resets the error count so the new list starts with no recorded failures.
			playerService.setPlaylist(newPlaylist);
			playerService.errorCount = 0;
		}
	}

	private boolean canWriteSettings()
	{
		boolean ok = true;
		// Before Android 6.0 no runtime grant exists, so writing settings is assumed allowed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			ok = Settings.System.canWrite(this);
		}
		return ok;
	}

	/**
	 * Tells whether this device can make and receive calls.
	 */
	private boolean hasTelephony()
	{
		// Without a TelephonyManager the device is assumed to have telephony.
		boolean hasTelephony = true;
		TelephonyManager manager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			hasTelephony = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}

	private void updateRefreshItem()
	{
		// With the menu item present the spinner starts now; otherwise the request is recorded for
		// onCreateOptionsMenu.
		boolean spinRefresh = false;
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
		else
		{
			spinRefresh = true;
		}
		startProgressWhenReady = spinRefresh;
	}

	private void refreshPlayerViews()
	{
		// Looked up every time because onStop clears the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is only live when the service plays our list; otherwise everything resets to
			// the empty state below.
			if (playerService != null && isServicePlaylistOurs())
			{
				seekBar.setEnabled(true);
				// Position and duration are only read from a prepared player; before that the bar
				// sits at 0.
				if (playerService.isPrepared())
				{
					int duration = playerService.getDuration();
					seekBar.setMax(duration);
					// The title is taken from the service only when none is shown or it still
					// reads no_track, so a message set elsewhere survives.
					if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(playerService.getNowPlayingText());
					}
					int position = playerService.getCurrentPosition();
					String time = "0:00";
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTime(time);
					duration = playerService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

					// Starts the progress loop, which reschedules itself while playing.
					if (playerService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = 0;
					seekBar.setProgress(position);
				}

				// A new listener is set on each refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser)
					{
						// User drags seek only when the service plays our list, but the time label
						// follows the thumb either way.
						if (fromUser && playerService != null)
						{
							if (isServicePlaylistOurs())
							{
								playerService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updateControls(playerService.isPlaying());
			}
			else
			{
				// Another list or no service: controls disabled, times zeroed, no_track shown,
				// blinking stopped and rows redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void stopBlink()
	{
		// The timer is only stopped once currentTimeView has been looked up, since the visibility
		// must be restored with it.
		if (blinkTimer != null)
		{
			if (currentTimeView != null)
			{
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onItemClick(int whichTrack)
	{
		// Negative indexes, such as a row without a position, are ignored.
		if (whichTrack < 0)
		{
			return;
		}
		else
		{
			playTrack(whichTrack);
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int whichTrack)
	{
		String title;
		// Menu group ids are what onContextItemSelected switches on, and each item id carries the
		// track index; invalid indexes get no menu.
		if (playlist != null && playlist.isValidIndex(whichTrack))
		{
			AudioItem item = playlist.getItem(whichTrack);
			if (item != null)
			{
				title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6, whichTrack, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is only offered on devices with telephony, matching the check in
			// setAsSound.
			if (showRingtoneItem && hasTelephony())
			{
				menu.add(1, whichTrack, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItem)
			{
				menu.add(2, whichTrack, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItem)
			{
				menu.add(3, whichTrack, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareItem)
			{
				menu.add(4, whichTrack, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio549883_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of possible parent activities, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used by requestWriteSettings.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Once settings may be written, the stored request continues with the storage
				// permission step; -1 means it was already dropped.
				if (pendingRequestCode != -1 && pendingRequestArg != -1)
				{
					startSaveWithPermission(pendingRequestCode, pendingRequestArg);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// Play resumes our list at its current index, or track 0 without a playlist; with no
			// service connected nothing happens.
			if (id == R.id.play)
			{
				if (playerService != null)
				{
					playerService.setPlaylist(playlist);
					playerService.errorCount = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null, this,
						playerService.getClass());
					int whichTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev715649.app992346.extra.TRACK_INDEX", whichTrack);
					intent.putExtra("net.mivorio.dev715649.app992346.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (playerService != null)
				{
					Intent intent = new Intent(playerService.getPauseAction(), null, this,
						playerService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (playerService != null)
				{
					Intent intent = new Intent(playerService.getStopAction(), null, this,
						playerService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isServicePlaylistOurs())
				{
					Intent intent = new Intent(playerService.getPrevAction(), null, this,
						playerService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// The service is playing another list, so Previous only moves our selection
					// and redraws; no playback starts. Next below works the same way.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isServicePlaylistOurs())
				{
					Intent intent = new Intent(playerService.getNextAction(), null, this,
						playerService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.PlayOrder mode = getShuffleMode();
				// Toggle between the modes as the user taps.
				if (mode == Playlist.PlayOrder.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlayOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycle through the modes as the user taps.
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean retval = true;
		int id = item.getItemId();
		// Id -1 marks an item with no track, which goes straight to the superclass.
		if (id != -1)
		{
			int group = item.getGroupId();
			switch (group)
			{
				case 1:
					if (showRingtoneItem)
					{
						// Writing settings is checked first; if it is not allowed, the settings
						// screen comes before the storage permission.
						if (canWriteSettings())
						{
							startSaveWithPermission(1, id);
						}
						else
						{
							requestWriteSettings(1, id);
						}
					}
					break;
				case 2:
					if (showNotificationItem)
					{
						if (canWriteSettings())
						{
							startSaveWithPermission(2, id);
						}
						else
						{
							requestWriteSettings(2, id);
						}
					}
					break;
				case 3:
					if (showAlarmItem)
					{
						if (canWriteSettings())
						{
							startSaveWithPermission(3, id);
						}
						else
						{
							requestWriteSettings(3, id);
						}
					}
					break;
				case 4:
					if (showShareItem)
					{
						Intent intent = null;
						if (playlist != null)
						{
							// getItem is called without an index check here, unlike in
							// onCreateItemContextMenu.
							AudioItem actualItem = playlist.getItem(id);
							if (actualItem != null)
							{
								String shareText = getNowPlayingText(actualItem);
								// With no text to share, the message names the app instead.
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null)
					{
						AudioItem actualItem = playlist.getItem(id);
						if (actualItem != null)
						{
							// Showing dialog 3 triggers onPrepareDialog, which starts the lookup
							// for pendingTrack.
							pendingTrack = actualItem;
							showDialog(3);
						}
					}
					break;
				// Downloads a track and then plays it: a play intent naming the track, playlist
				// id, manager action prefix, title and a pending reload of the saved playlist is
				// wrapped in a PendingIntent that the cache runs after the download. Live streams
				// and items that cannot be downloaded are skipped.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem actualItem = playlist.getItem(id);
						if (actualItem != null && actualItem.isDownloadable() &&
							!actualItem.type.isLiveStream())
						{
							// Each PendingIntent takes its own request code from
							// RequestCodes.next().
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String title = actualItem.title;
							Intent playIntent = new Intent("net.mivorio.dev715649.app992346.audio.action.PLAY",
								null, this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev715649.app992346.extra.TRACK_INDEX", id);
							playIntent.putExtra("net.mivorio.dev715649.app992346.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								playIntent.putExtra("net.mivorio.dev715649.app992346.extra.PLAYLIST_ID",
									playlist.id);
							}
							playIntent.putExtra("net.mivorio.dev715649.app992346.extra.PLAYLIST_MANAGER_PREFIX",
								Audio549883_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("net.mivorio.dev715649.app992346.extra.TITLE",
									title);
							}
							// Lets the player reload the saved playlist when it starts from the
							// pending intent.
							Intent loadIntent = Audio549883_PlaylistManager.createLoadIntent(this,
								"Audio549883_playlist.json");
							PendingIntent pendingLoad = PendingIntent.getService(
								this, RequestCodes.next(), loadIntent, 0);
							playIntent.putExtra("net.mivorio.dev715649.app992346.extra.PLAYLIST_LOAD_INTENT",
								pendingLoad);
							PendingIntent autoPlayIntent = PendingIntent.getService(
								this, requestCode, playIntent, 0);
							if (autoPlayIntent != null)
							{
								// A bound cache is called directly; otherwise the same download is
								// started through an intent carrying the autoplay extras.
								if (cacheService != null)
								{
									cacheService.download(actualItem.uri,
										false, true, autoPlayIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("net.mivorio.dev715649.app992346.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev715649.app992346.extra.FROM_URI",
										actualItem.uri);
									downloadIntent.putExtra("net.mivorio.dev715649.app992346.extra.AUTOPLAY",
										true);
									downloadIntent.putExtra("net.mivorio.dev715649.app992346.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
									startService(downloadIntent);
								}
							}
							else
							{
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
				// Download only, no autoplay; the same bound or intent fallback applies.
				case 12:
				{
					if (playlist != null)
					{
						AudioItem actualItem = playlist.getItem(id);
						if (actualItem != null && actualItem.isDownloadable() &&
							!actualItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(actualItem.uri);
							}
							else
							{
								Intent intent = new Intent("net.mivorio.dev715649.app992346.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev715649.app992346.extra.FROM_URI",
									actualItem.uri);
								intent.putExtra("net.mivorio.dev715649.app992346.extra.AUTOPLAY",
									false);
								startService(intent);
							}
						}
					}
				}
				break;
				case 13:
				{
					// Cancelling needs the bound cache; there is no intent fallback.
					if (playlist != null && cacheService != null)
					{
						AudioItem actualItem = playlist.getItem(id);
						if (actualItem != null)
						{
							cacheService.cancelDownload(actualItem.uri);
						}
					}
				}
				break;
				// Groups 14 and 15 both play the track.
				case 14:
				case 15: // Play track.
				{
					playTrack(id);
				}
				break;
				case 16: // Pause track.
				{
					if (playerService != null && playlist != null)
					{
						// Pause acts only when the service plays our list and the chosen track is
						// its current one; stop below uses the same test.
						boolean ourTrackPlaying = (playlist.sameAs(playerService.getPlaylist()) &&
							playlist.isCurrentIndex(id));
						if (ourTrackPlaying)
						{
							playerService.errorCount = 0;
							playerService.setPendingResume(false);
							Intent intent = new Intent(playerService.getPauseAction(),
								null, this, playerService.getClass());
							startService(intent);
						}
					}
				}
				break;
				case 17: // Stop track.
				{
					if (playerService != null && playlist != null)
					{
						boolean ourTrackPlaying = (playlist.sameAs(playerService.getPlaylist()) &&
							playlist.isCurrentIndex(id));
						if (ourTrackPlaying)
						{
							playerService.errorCount = 0;
							playerService.setPendingResume(false);
							Intent intent = new Intent(playerService.getStopAction(),
								null, this, playerService.getClass());
							startService(intent);
						}
					}
				}
				break;
				// Restart seeks the playing track to 0 and resets its stored progress; for a track
				// not playing only the stored progress is reset, which needs the cache bound.
				case 18: // Restart track from the beginning.
				{
					if (playerService != null && playlist != null)
					{
						boolean needReset = false;
						boolean ourTrackPlaying = (playlist.sameAs(playerService.getPlaylist()) &&
							playlist.isCurrentIndex(id));
						if (ourTrackPlaying)
						{
							playerService.errorCount = 0;
							playerService.setPendingResume(false);
							playerService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUrl(id), 0);
							}
							needReset = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUrl(id), 0);
							needReset = true;
						}
						if (needReset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				// Removes the cached file, through the bound cache or an intent.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem actualItem = playlist.getItem(id);
						if (actualItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteFromCache(actualItem.uri);
							}
							else
							{
								Intent intent = new Intent("net.mivorio.dev715649.app992346.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev715649.app992346.extra.FROM_URI",
									actualItem.uri);
								startService(intent);
							}
						}
					}
				}
				break;
				default:
				{
					retval = super.onContextItemSelected(item);
				}
				break;
			}
		}
		else
		{
			retval = super.onContextItemSelected(item);
		}
		return retval;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed before onStart, which registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio549883_activity_title);
		// The music controls are inflated from a stub so the buttons exist before the lookups
		// below.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the ID from its layout.
			// onToolbarSwatchReady looks the controls up as R.id.music_controls.
			controlsStub.setInflatedId(View.NO_ID);
			// If inflation yields no view the stub is hidden.
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		// The row height does not depend on its content, so setHasFixedSize lets the list skip
		// some layout.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Looked up only once per instance.
		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// A dialog showing or a pending lookup both count as track info pending, which later
			// picks a zero age for loadPlaylist.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is shown again only when one was saved.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// Autoplay is read only on a fresh start, so a rotation does not start playback again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		pendingAutoPlay = false;
		// When the manager is not already loading, an expandable playlist is loaded asynchronously
		// and others are built here from the resource arrays.
		if (!Audio549883_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio549883_track_types,
				R.array.Audio549883_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A fresh start accepts a saved playlist up to one day old. Track
				// info shown or pending passes 0 instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Built synchronously, so refreshList can run at once.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio549883/playlist_992346_715649_549883";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
					R.array.Audio549883_track_files,
					R.array.Audio549883_track_titles,
					R.array.Audio549883_track_descriptions,
					R.array.Audio549883_track_types);
				resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceBuilder.playOrder = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// The manager is already busy and will broadcast its result; only the flags are set,
			// on a fresh start.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio549883_track_types, R.array.Audio549883_track_files);
			}
			// An expansion in progress brings back the refresh spinner.
			if (Audio549883_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Only read once, in onCreate.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarTheme to take its colors from the toolbar theme until a swatch
		// arrives.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Id 2 is the track info dialog and id 3 the progress dialog shown during a lookup.
		switch (id)
		{
			case 2:
				// Kept in a field so refreshTrackInfoViews and onSaveInstanceState can reach it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag keeps onCreate from treating the dialog as open after
						// recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling only acts while a task runs: the task is cancelled, the
						// lookup cleared and the dialog removed so the next showDialog creates it
						// again.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							endTrackInfoLookup();
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// See if we need to show the Share action.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is either pinned to the toolbar with an icon or removed.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is remembered only for expandable playlists, and a deferred spinner
		// request starts now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				updateRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, layout);
	}

	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled so its callback does not show a dialog for a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		playerService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handledItem = true;
		switch (item.getItemId())
		{
			// The list position is saved before expanding so refreshList scrolls back to it
			// afterwards.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				// Left unhandled so the superclass also sees the choice; the method then returns
				// its answer.
				handledItem = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				handledItem = false;
				break;
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; otherwise the superclass handles the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handledItem = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handledItem = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handledItem = false;
				}
				break;
			case R.id.stop:
				if (playerService != null)
				{
					Intent intent = new Intent(playerService.getStopAction(),
						null, this, playerService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
			{
				String message = "";
				// A prepared player supplies the now-playing text and URI, whichever list it
				// plays; without one, our list's current item is used.
				if (playerService != null && playerService.isPrepared())
				{
					String title = playerService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					AudioItem current = playerService.getCurrentItem();
					if (current != null && current.hasShareableUri())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem current = playlist.getCurrentItem();
					message = getNowPlayingText(current);
				}
				String shareText = message;
				// With nothing to share, the text names the app.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
			}
			break;
			default:
				handledItem = false;
				break;
		}
		if (!handledItem)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Position and state are saved on each pause, so a later refreshList restores the scroll.
		savePosition();
		retainingConfig = false;
	}

	/**
	 * Ends the track info lookup: no task runs and no track waits for its info.
	 */
	void endTrackInfoLookup()
	{
		infoTask = null;
		pendingTrack = null;
	}

	/**
	 * Starts the track info dialog scrolled to the top.
	 */
	void scrollTrackInfoToTop()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields.
	 */
	void refreshTrackInfoViews()
	{
		// Does nothing until the dialog view exists and the dialog should show.
		if (showingTrackInfo && trackInfoView != null)
		{
			View separator;
			String value;
			View labelView;

			// Set values of all the text fields.
			TextView field = (TextView) trackInfoView.findViewById(R.id.title_text);
			// The title row always shows, with a placeholder when empty; each other section shows
			// its heading, separator and text only when it has a value.
			if (field != null)
			{
				value = trackInfoTitle;
				if (value == null || value.length() <= 0)
				{
					value = getString(R.string.track_has_no_title);
				}
				field.setText(value);
			}
			// Hide the labels and fields that don't have any data to display.
			labelView = (View) trackInfoView.findViewById(R.id.artist_heading);
			separator = (View) trackInfoView.findViewById(R.id.artist_line);
			field = (TextView) trackInfoView.findViewById(R.id.artist_text);
			value = trackInfoArtist;
			if (value != null && value.length() > 0)
			{
				if (labelView != null) labelView.setVisibility(View.VISIBLE);
				if (separator != null) separator.setVisibility(View.VISIBLE);
				if (field != null)
				{
					field.setText(value);
					field.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (labelView != null) labelView.setVisibility(View.GONE);
				if (separator != null) separator.setVisibility(View.GONE);
				if (field != null) field.setVisibility(View.GONE);
			}

			labelView = (View) trackInfoView.findViewById(R.id.album_heading);
			separator = (View) trackInfoView.findViewById(R.id.album_line);
			field = (TextView) trackInfoView.findViewById(R.id.album_text);
			value = trackInfoAlbum;
			if (value != null && value.length() > 0)
			{
				if (labelView != null) labelView.setVisibility(View.VISIBLE);
				if (separator != null) separator.setVisibility(View.VISIBLE);
				if (field != null)
				{
					field.setText(value);
					field.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (labelView != null) labelView.setVisibility(View.GONE);
				if (separator != null) separator.setVisibility(View.GONE);
				if (field != null) field.setVisibility(View.GONE);
			}

			labelView = (View) trackInfoView.findViewById(R.id.year_heading);
			separator = (View) trackInfoView.findViewById(R.id.year_line);
			field = (TextView) trackInfoView.findViewById(R.id.year_text);
			value = trackInfoYear;
			if (value != null && value.length() > 0)
			{
				if (labelView != null) labelView.setVisibility(View.VISIBLE);
				if (separator != null) separator.setVisibility(View.VISIBLE);
				if (field != null)
				{
					field.setText(value);
					field.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (labelView != null) labelView.setVisibility(View.GONE);
				if (separator != null) separator.setVisibility(View.GONE);
				if (field != null) field.setVisibility(View.GONE);
			}

			labelView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
			separator = (View) trackInfoView.findViewById(R.id.shoutcast_line);
			field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			value = trackInfoShoutcast;
			if (value != null && value.length() > 0)
			{
				if (labelView != null) labelView.setVisibility(View.VISIBLE);
				if (separator != null) separator.setVisibility(View.VISIBLE);
				if (field != null)
				{
					field.setText(value);
					field.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (labelView != null) labelView.setVisibility(View.GONE);
				if (separator != null) separator.setVisibility(View.GONE);
				if (field != null) field.setVisibility(View.GONE);
			}

			labelView = (View) trackInfoView.findViewById(R.id.description_heading);
			separator = (View) trackInfoView.findViewById(R.id.description_line);
			field = (TextView) trackInfoView.findViewById(R.id.description_text);
			value = trackInfoDescription;
			if (value != null && value.length() > 0)
			{
				if (labelView != null) labelView.setVisibility(View.VISIBLE);
				if (separator != null) separator.setVisibility(View.VISIBLE);
				if (field != null)
				{
					field.setText(value);
					field.setVisibility(View.VISIBLE);
					// The saved scroll is applied after layout via post; it is only applied when a
					// description is shown.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (labelView != null) labelView.setVisibility(View.GONE);
				if (separator != null) separator.setVisibility(View.GONE);
				if (field != null) field.setVisibility(View.GONE);
			}

		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled each time it is shown; dialog 3 starts the lookup for pendingTrack.
		if (id == 2)
		{
			refreshTrackInfoViews();
		}
		else if (id == 3)
		{
			// Without a pending track, the progress dialog is removed right away.
			boolean dismiss = true;
			if (pendingTrack != null)
			{
				final AudioItem item = pendingTrack;
				// Live streams are looked up online unless this URI last gave no metadata, in
				// which case empty info is shown at once.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingTrack = item;
						ControlTask.TaskListener listener = new ControlTask.TaskListener()
						{
							@Override
							public void onTaskStarted()
							{
							}

							@Override
							public void onTaskCancelled(Object result)
							{
							}

							@Override
							public void onTaskFinished(Object result)
							{
								StreamInfo trackInfo = (StreamInfo) result;
								// An empty result marks the stream so the next request shows empty
								// info without a lookup.
								if (trackInfo == null || trackInfo == StreamInfo.empty())
								{
									// Remember this stream so its metadata is not requested again.
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, trackInfo);
							}
						};
						// Stored in infoTask so cancelling dialog 3 can stop it.
						LiveInfoTask task = new LiveInfoTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrack = item;
					ControlTask.TaskListener listener = new ControlTask.TaskListener()
					{
						@Override
						public void onTaskStarted()
						{
						}

						@Override
						public void onTaskCancelled(Object result)
						{
						}

						@Override
						public void onTaskFinished(final Object result)
						{
							// Cleared before posting so a late cancel of dialog 3 finds no task.
							endTrackInfoLookup();
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										// A result that is not a TrackMetadata falls back to the
										// item's own fields.
										TrackMetadata tags = (result instanceof TrackMetadata) ? (TrackMetadata) result : null;
										// The tag title is used only when non-empty, otherwise the
										// item's title; album, artist and year come from the tags
										// when present, even if those fields are null.
										trackInfoTitle = (tags != null && tags.title != null && !"".equals(tags.title)) ? tags.title : item.title;
										trackInfoAlbum = (tags != null) ? tags.album : item.album;
										trackInfoArtist = (tags != null) ? tags.artist : item.artist;
										trackInfoYear = (tags != null) ? tags.year : item.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										scrollTrackInfoToTop();
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Bundled asset files are opened through a file descriptor; other files are
					// read by URI below.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try
						{
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String configFile = filename;
							// The playlist's folder prefixes the asset path: folder "tracks" and
							// file "a.mp3" open "tracks/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								configFile = folder + "/" + filename;
							}
							AssetFileDescriptor file = getAssets().openFd(configFile);
							task.execute(file);
						}
						catch (IOException ex)
						{
							// An asset that cannot be opened ends the lookup and removes the
							// progress dialog.
							ex.printStackTrace();
							endTrackInfoLookup();
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						FileMetadataTask task = new FileMetadataTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
				}
				// The progress dialog stays up until the task's result arrives.
				dismiss = false;
			}
			if (dismiss)
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the stored mode, so the menu reflects preferences
		// rather than the service.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlayOrder mode = getShuffleMode();
				int id = (mode == Playlist.PlayOrder.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Any mode not listed leaves repeat_mode_off checked.
				int repeatMode = R.id.repeat_mode_off;
				switch (mode)
				{
					case OFF:
						repeatMode = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatMode = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMode = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = subMenu.findItem(repeatMode);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes are the menu groups passed by startSaveWithPermission.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Group 3 maps to RingtoneManager.TYPE_ALARM, as in startSaveWithPermission.
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is dropped whatever the answer or code.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists reload: EXPANDED expands again, SAVED loads with a one-day
		// limit, any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio549883_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the activity is being kept across a configuration change; onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstance)
	{
		super.onSaveInstanceState(savedInstance);
		// A pending lookup is saved so onCreate reopens it.
		if (pendingTrack != null)
		{
			savedInstance.putParcelable("GettingTrackInfo", pendingTrack);
		}
		// Keys here must match those onCreate reads, including this one.
		savedInstance.putString("LastBad7Html", lastBadHtml);
		savedInstance.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog shows; otherwise the key is
		// left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstance.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstance.putString("TrackInfoTitle", trackInfoTitle);
		savedInstance.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstance.putString("TrackInfoArtist", trackInfoArtist);
		savedInstance.putString("TrackInfoYear", trackInfoYear);
		savedInstance.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstance.putString("TrackInfoDescription", trackInfoDescription);
		savedInstance.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstance.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstance.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstance.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Playback type is read again on every start.
		playerType = PodcastPreferences.getPlaybackType(this);

		// Binding starts once; serviceBinding prevents a second bind before the connection
		// arrives.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev715649.app992346.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("net.mivorio.dev715649.app992346.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache is bound on each start where it is not connected.
		if (!cacheBound)
		{
			bindService(new Intent("net.mivorio.dev715649.app992346.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start and removed in onStop, which also nulls it so
		// the next start registers again.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app992346.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev715649.app992346.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev715649.app992346.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev715649.app992346.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev715649.app992346.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app992346.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev715649.app992346.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app992346.Audio549883.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev715649.app992346.Audio549883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev715649.app992346.Audio549883.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev715649.app992346.Audio549883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev715649.app992346.Audio549883.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Shows the empty state until the player connects.
		refreshPlayerViews();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Expandable playlists are saved on each stop unless the manager is saving already.
		if (playlistExpandable && !Audio549883_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding ends the connection, so no player callbacks arrive while stopped.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onStart always binds the cache, so a pending or dropped connection is let go as well.
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		// Any refresh spinner is stopped when the activity leaves the screen.
		hideProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 means no background color; the controls keep their own.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// The foreground color, possibly -1, becomes the active tint.
		applyToolbarTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isServicePlaylistOurs())
			{
				// The action is intended for another AudioActivity.
				return;
			}
			if ("net.mivorio.dev715649.app992346.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateString = intent.
					getStringExtra("net.mivorio.dev715649.app992346.extra.STATE");
				// The state is sent as an enum name and parsed back with valueOf.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateString);
				switch (playerState)
				{
					// Preparing shows the pause button and a zeroed time before sound starts.
					case Preparing:
						if (playerService != null)
						{
							setTrackTitle(playerService.getNowPlayingText());
						}
						updateControls(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updateControls(false);
						stopBlink();
						// When stopped, a real title is cleared; a no_track title stays.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// A full refresh restarts the progress loop and reads the duration.
					case Playing:
						refreshPlayerViews();
						updateControls(true);
						stopBlink();
						break;
					// Paused starts the blinking elapsed time.
					case Paused:
						updateControls(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn for every state change, since each row reflects the player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev715649.app992346.broadcast.POSITION_CHANGED".equals(action))
			{
				// Seek bar and time follow positions reported by the service.
				if (seekBar != null)
				{
					int seekPosition = intent.
						getIntExtra("net.mivorio.dev715649.app992346.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("net.mivorio.dev715649.app992346.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText =
					intent.getStringExtra("net.mivorio.dev715649.app992346.extra.NOW_PLAYING_TEXT");
				// Empty text means no track; while the service is stopped a real title is blanked
				// instead of being replaced.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (playerService != null &&
						playerService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("net.mivorio.dev715649.app992346.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev715649.app992346.broadcast.ERROR".equals(action))
			{
				// Service errors are shown in the title area.
				String message =
					intent.getStringExtra("net.mivorio.dev715649.app992346.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev715649.app992346.Audio549883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: the service is linked when it has no
				// list or holds our previous one.
				boolean serviceLinked = playerService != null &&
					(playerService.getPlaylist() == null ||
						playerService.getPlaylist().sameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playMode = getShuffleMode();
				// The loaded playlist is handed over through the manager's static field.
				Playlist resumedPlaylist = Audio549883_PlaylistManager.getLastPlaylist();

				if (resumedPlaylist != null)
				{
					// Stored modes override those in the loaded file.
					playlist = resumedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saved back right after loading.
					savePlaylist();
					// A linked service takes the new list even where syncServicePlaylist returned
					// early.
					if (serviceLinked)
					{
						playerService.setPlaylist(playlist);
						playerService.errorCount = 0;
					}
					refreshPlayerViews();

					// A paused track of ours keeps blinking after the reload.
					if (playerService != null && isServicePlaylistOurs() &&
						playerService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("net.mivorio.dev715649.app992346.Audio549883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("net.mivorio.dev715649.app992346.Audio549883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceLinked = playerService != null &&
					(playerService.getPlaylist() == null ||
						playerService.getPlaylist().sameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playMode = getShuffleMode();
				Playlist resumedPlaylist = Audio549883_PlaylistManager.getLastPlaylist();
				if (resumedPlaylist != null)
				{
					playlist = resumedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (serviceLinked)
					{
						playerService.setPlaylist(playlist);
						playerService.errorCount = 0;
					}
				}
				// The spinner stops once expansion ends, whether or not a playlist came back.
				hideProgress();
			}
			else if ("net.mivorio.dev715649.app992346.Audio549883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.mivorio.dev715649.app992346.Audio549883.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String extra =
					intent.getStringExtra("net.mivorio.dev715649.app992346.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (extra != null)
				{
					// The status is sent as an enum name; only expansion errors stop the spinner.
					status = PlaylistStatus.valueOf(extra);
				}
				if (status != null)
				{
					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideProgress();
							break;
					}
				}
			}
		}
	}

	private void hideProgress()
	{
		// Removes the spinner view and clears any deferred spinner request.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev715649.app992346.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev715649.app992346.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the files
	 * on storage and with what the audio service is playing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Compares each tracked item's cache state with the files on storage and with the
			// player's current item, and reports true when anything changed.
			boolean changed = false;
			if (playlist != null && cacheService != null)
			{
				// Cached files count only while caching is enabled; QUEUED items are downloaded
				// only while downloads are allowed.
				boolean storageAvailable = CachePolicy.isCacheEnabled();
				boolean downloadAllowed = CachePolicy.isDownloadEnabled();
				if (playerService != null)
				{
					boolean ourPlaylist = playlist.sameAs(playerService.getPlaylist());
					// For another list current is AudioItem.empty(), and isCurrent is then only
					// read together with ourPlaylist, so no track counts as current.
					AudioItem current = ourPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrent = track.matches(current);
							if (cacheService.isTracked(uri))
							{
								CacheItem cached = cacheService.getItem(uri);
								// An item marked cached whose file is missing, or whose storage is
								// disabled, is unmarked.
								if (cached.cached)
								{
									if (!(storageAvailable && isCachedFilePresent(cached.fileName)))
									{
										cacheService.setCacheMarked(uri, false);
										changed = true;
									}
								}
								else if (cached.state == CacheItem.CacheItemState.DOWNLOADED)
								{
									// A DOWNLOADED item not yet marked is marked when its file
									// exists, otherwise set back to NONE.
									if (storageAvailable && isCachedFilePresent(cached.fileName))
									{
										cacheService.setCacheMarked(uri, true);
									}
									else
									{
										cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
									}
									changed = true;
								}
								// The state is read from the object fetched before the changes
								// above.
								CacheItem.CacheItemState state = cached.state;
								// Queued downloadable, non-live tracks start downloading here.
								if (downloadAllowed && state == CacheItem.CacheItemState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										cacheService.download(track.uri);
									}
								}
								else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) &&
									(!ourPlaylist || !isCurrent))
								{
									cacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the player: PLAYING or STREAMING
							// while playing, PAUSED when paused, unchanged otherwise.
							if (ourPlaylist && isCurrent)
							{
								CacheItem.CacheItemState newState;
								if (playerService.isPlaying())
								{
									if (playerService.isStreaming())
									{
										newState = CacheItem.CacheItemState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheItemState.PLAYING;
									}
								}
								else
								{
									if (!playerService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheItemState.PAUSED;
								}
								cacheService.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the cached and downloaded states are reconciled;
					// cancellation is checked before each track.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (cacheService.isTracked(uri))
							{
								CacheItem cached = cacheService.getItem(uri);
								if (cached.cached)
								{
									if (storageAvailable && isCachedFilePresent(cached.fileName))
									{
										continue;
									}
									cacheService.setCacheMarked(uri, false);
								}
								else
								{
									if (cached.state != CacheItem.CacheItemState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && isCachedFilePresent(cached.fileName))
									{
										cacheService.setCacheMarked(uri, true);
									}
									else
									{
										cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed so onPostExecute knows whether rows need redrawing.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled task or a missing list view skips the redraw.
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
