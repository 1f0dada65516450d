package net.mivorio.dev715649.app992346;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type). The track, an asset inside AUDIO_FOLDER, a remote file or a local file, is copied to the public folder of
 * that sound type and added to the media store, and its entry becomes the default. Answers with the
 * local broadcast RINGTONE_SET, or ERROR when there is no track, the track is a live stream, or it
 * could not be copied or registered.
 */
public class SetRingtoneService extends IntentService {

	public static final String RINGTONE_SET = "net.mivorio.dev715649.app992346.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "net.mivorio.dev715649.app992346.SetRingtoneService.ERROR";

	public static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev715649.app992346.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev715649.app992346.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev715649.app992346.SetRingtoneService.RINGTONE_TYPE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Uri sound = null;
		if (item != null && !item.type.isLiveStream()) {
			try {
				sound = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(sound != null ? RINGTONE_SET : ERROR));
	}

	/**
	 * Returns the new sound's media store entry, or null when the media store took none. From
	 * Android 10 on the copy is written through the media store into the type's folder; before,
	 * it is written to that folder on external storage and then registered by its path.
	 */
	private Uri setSound(AudioItem item, String folder, int type) throws IOException {
		String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		// Asset names are relative to the playlist folder when it has one.
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: item.isDownloadable() ? new URL(item.uri).openStream() : new FileInputStream(Uri.parse(item.uri).getPath());
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				Uri sound = getContentResolver().insert(table, values);
				if (sound != null) {
					try {
						copy(in, getContentResolver().openOutputStream(sound));
					} catch (IOException e) {
						// No entry is left without its sound.
						getContentResolver().delete(sound, null, null);
						throw e;
					}
					RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				}
				return sound;
			}
			File dir = Environment.getExternalStoragePublicDirectory(dirName);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Unable to create " + dir);
			}
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// A file set before is registered again rather than twice.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
			Uri sound = getContentResolver().insert(table, values);
			if (sound != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			}
			return sound;
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
