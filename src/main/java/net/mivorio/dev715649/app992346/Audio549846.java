package net.mivorio.dev715649.app992346;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists the Audio549846 tracks, plays a tapped one through the bound AudioService and shows a
 * track's info from its context menu. An expandable playlist comes from
 * Audio549846_PlaylistManager: the saved expanded copy is loaded, and expanded anew when there is
 * none or it is older than a day.
 */
public class Audio549846 extends MivorioActivity
	implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static final String PLAYLIST_FILENAME = "Audio549846_playlist.json";
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	// Managed dialogs: the track info, and the progress shown while it is looked up.
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	// The track info dialog's texts; trackInfoNotes holds a live stream's status.
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoNotes;
	String trackInfoDescription;
	// True while the track info dialog is up with a track's info.
	boolean trackInfoShown;
	// The address of the live stream whose status could not be had last; it is not asked again.
	volatile String lastBadHtml;

	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private BroadcastReceiver playlistReceiver;
	private RecyclerView recyclerView;
	private Playlist playlist;
	private boolean playlistExpandable;
	private AudioService audioService;
	private boolean serviceBound;
	private ControlTask infoTask;
	private AudioItem pendingTrackItem;
	private View trackInfoView;

	private final ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * A loaded or expanded playlist replaces the listed one; a missing or stale saved copy has the
	 * playlist expanded again.
	 */
	private class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Audio549846_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				expandPlaylist();
			}
			else
			{
				Playlist newPlaylist = Audio549846_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					refreshList();
				}
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio549846_activity_title);
		// A track info dialog that Android brings back is prepared with the texts it showed.
		if (savedInstanceState != null)
		{
			trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoNotes = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		playlistExpandable = Playlist.isExpandable(this, R.array.Audio549846_track_types,
			R.array.Audio549846_track_files);
		if (playlistExpandable)
		{
			// While the manager is still at work its answer arrives through the receiver.
			if (!Audio549846_PlaylistManager.isLoading(this))
				loadPlaylist();
		}
		else
		{
			playlist = newPlaylistBuilder().fromResources(this, R.array.Audio549846_track_files,
				R.array.Audio549846_track_titles, R.array.Audio549846_track_descriptions,
				R.array.Audio549846_track_types).build();
			refreshList();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("ShowingTrackInfo", trackInfoShown);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoNotes);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putString("LastBad7Html", lastBadHtml);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (!serviceBound)
			bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class),
				playerConnection, Context.BIND_AUTO_CREATE);
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(Audio549846_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			filter.addAction(Audio549846_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(Audio549846_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The expanded playlist is kept, with its current track, unless the manager is writing it.
		if (playlistExpandable && playlist != null && !Audio549846_PlaylistManager.isSaving(this))
			savePlaylist();
		// onStart always binds, so a pending or dropped connection is let go as well.
		unbindService(playerConnection);
		serviceBound = false;
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
			infoTask.cancel(true);
		endTrackInfoLookup();
		audioService = null;
		super.onDestroy();
	}

	private Playlist.PlaylistBuilder newPlaylistBuilder()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio549846/playlist_992346_715649_549846";
		builder.id = getClass().getName();
		return builder;
	}

	private void loadPlaylist()
	{
		Intent intent = new Intent(Audio549846_PlaylistManager.ACTION_LOAD, null, this,
			Audio549846_PlaylistManager.class);
		intent.putExtra(Audio549846_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(Audio549846_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
		startService(intent);
	}

	/**
	 * The manager builds the playlist from the track arrays, keeping the settings of the empty one
	 * handed to it, and saves the result.
	 */
	private void expandPlaylist()
	{
		Audio549846_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
		Intent intent = new Intent(Audio549846_PlaylistManager.ACTION_EXPAND, null, this,
			Audio549846_PlaylistManager.class);
		intent.putExtra(Audio549846_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio549846_track_files);
		intent.putExtra(Audio549846_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio549846_track_titles);
		intent.putExtra(Audio549846_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio549846_track_descriptions);
		intent.putExtra(Audio549846_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio549846_track_types);
		intent.putExtra(Audio549846_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(Audio549846_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void savePlaylist()
	{
		Audio549846_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = new Intent(Audio549846_PlaylistManager.ACTION_SAVE, null, this,
			Audio549846_PlaylistManager.class);
		intent.putExtra(Audio549846_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		startService(intent);
	}

	private void refreshList()
	{
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio549846));
		else
			adapter.setPlaylist(playlist);
	}

	/**
	 * Hands this playlist to the player and has it play the track. Nothing happens before the
	 * player is bound.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (audioService == null || playlist == null || !playlist.isValidIndex(position))
			return;
		audioService.setPlaylist(playlist);
		audioService.errorCount = 0;
		audioService.setPendingResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
		startService(intent);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		if (menuItem.getGroupId() != MENU_GROUP_TRACK_INFO)
			return super.onContextItemSelected(menuItem);
		// The item id is the track's position.
		AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
		if (item != null)
		{
			pendingTrackItem = item;
			showDialog(DIALOG_GETTING_TRACK_INFO);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							trackInfoShown = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							trackInfoShown = false;
						}
					})
					.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog drops the lookup.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
							infoTask.cancel(true);
						endTrackInfoLookup();
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO && trackInfoShown)
			updateTrackInfoViews();
		else if (id == DIALOG_GETTING_TRACK_INFO && pendingTrackItem != null)
			lookUpTrackInfo(pendingTrackItem);
		else
		{
			// A dialog restored after the screen was recreated has lost its track, so it goes.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(id);
				}
			});
		}
	}

	/**
	 * A live stream's status comes from its status page, through
	 * Audio549846_TrackInfoResultListener; an asset's or a file's tags go to
	 * Audio549846_TrackInfoMetadataListener, or without tags to Audio549846_TrackInfoRunnable. A
	 * file that cannot be read ends in Audio549846_TrackInfoErrorRunnable. What would change the
	 * dialogs at once is posted, as this runs while the progress dialog is being prepared.
	 */
	private void lookUpTrackInfo(final AudioItem item)
	{
		if (item.type.isLiveStream())
		{
			final LiveInfoTask.ResultListener resultListener = new Audio549846_TrackInfoResultListener(this, item);
			if (item.uri.equals(lastBadHtml))
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						resultListener.onResult(StreamInfo.empty());
					}
				});
				return;
			}
			LiveInfoTask task = new LiveInfoTask(new ControlTask.TaskListener()
			{
				@Override
				public void onTaskStarted()
				{
				}

				@Override
				public void onTaskFinished(Object result)
				{
					// Without a status page the stream's title and description show alone.
					if (result == null)
						resultListener.onError(item.uri, -1);
					resultListener.onResult(result != null ? (StreamInfo) result : StreamInfo.empty());
				}

				@Override
				public void onTaskCancelled(Object result)
				{
				}
			});
			infoTask = task;
			task.execute(item.uri);
			return;
		}

		final MetadataListener metadataListener = new Audio549846_TrackInfoMetadataListener(this, item);
		ControlTask.TaskListener listener = new ControlTask.TaskListener()
		{
			@Override
			public void onTaskStarted()
			{
			}

			@Override
			public void onTaskFinished(Object result)
			{
				TrackMetadata metadata = (TrackMetadata) result;
				if (metadata == null)
				{
					endTrackInfoLookup();
					new Audio549846_TrackInfoErrorRunnable(Audio549846.this).run();
				}
				else if (metadata.artist == null && metadata.album == null && metadata.year == null)
					new Audio549846_TrackInfoRunnable(Audio549846.this, item).run();
				else
					metadataListener.onMetadata(metadata);
			}

			@Override
			public void onTaskCancelled(Object result)
			{
			}
		};
		if (item.isAsset())
		{
			AssetInfoTask task = new AssetInfoTask(listener);
			try
			{
				AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + item.uri);
				infoTask = task;
				task.execute(file);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				endTrackInfoLookup();
				handler.post(new Audio549846_TrackInfoErrorRunnable(this));
			}
			return;
		}
		FileMetadataTask task = new FileMetadataTask(listener);
		infoTask = task;
		task.execute(item.uri);
	}

	/**
	 * Shows a live stream's info: its title (with the song playing) and description, and its
	 * status when there is one.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info)
	{
		removeDialog(DIALOG_GETTING_TRACK_INFO);
		endTrackInfoLookup();
		trackInfoTitle = item.title;
		trackInfoNotes = "";
		// StreamInfo.empty() stands for a stream whose status could not be had.
		if (info != null && info != StreamInfo.empty())
		{
			String eol = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + eol + eol + info.getSongTitle();
			trackInfoNotes = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ eol + getString(R.string.metadata_max_listeners, info.maxListeners)
				+ eol + getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		updateTrackInfoViews();
		trackInfoShown = true;
		scrollTrackInfoToTop();
		showDialog(DIALOG_TRACK_INFO);
	}

	// The lookup is over: no task runs and no track waits for its info.
	void endTrackInfoLookup()
	{
		infoTask = null;
		pendingTrackItem = null;
	}

	// A track's info starts at its top, wherever the dialog was left for the one before.
	void scrollTrackInfoToTop()
	{
		if (trackInfoView != null)
			trackInfoView.scrollTo(0, 0);
	}

	/**
	 * Fills the track info dialog, once built, from the track info fields; a section without text
	 * is hidden with its heading and line, and a track without a title shows track_has_no_title.
	 */
	void updateTrackInfoViews()
	{
		if (trackInfoView == null)
			return;
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null
			&& trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		showTrackInfoSection(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
		showTrackInfoSection(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
		showTrackInfoSection(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
		showTrackInfoSection(trackInfoNotes, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
		showTrackInfoSection(trackInfoDescription, R.id.description_heading, R.id.description_line,
			R.id.description_text);
	}

	private void showTrackInfoSection(String text, int headingId, int lineId, int textId)
	{
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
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
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio549846_activity_title);
	}

	// The screen has no controls to colour.
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
	}
}
