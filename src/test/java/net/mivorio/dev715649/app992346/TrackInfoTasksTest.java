/*
 * Runs the background tasks that fetch stream status and read track tags, checking what each hands
 * its listener. run blocks on the task for up to ten seconds and then idles the main looper, so a
 * finish callback posted to the main thread lands before result is read. serve starts a throwaway
 * HTTP server on a free loopback port that answers one path with a fixed page and 404 for any
 * other; tearDown stops it.
 */
package net.mivorio.dev715649.app992346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	private HttpServer server;

	/** Records what the task hands its listener. */
	private static class Listener implements ControlTask.TaskListener {
		/**
		 * Starts as "none" rather than null, so a task that never reports finishing is told apart
		 * from one that finishes with null.
		 */
		Object result = "none";

		@Override
		public void onTaskStarted() {
		}

		@Override
		public void onTaskFinished(Object result) {
			this.result = result;
		}

		@Override
		public void onTaskCancelled(Object result) {
		}
	}

	private static Object run(AsyncTask task, Listener listener) throws Exception {
		// Waits for the background work; a task still running after ten seconds throws
		// TimeoutException and fails the test.
		task.get(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		return listener.result;
	}

	private String serve(String path, String page) throws Exception {
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", exchange -> {
			// ISO-8859-1 maps each character to one byte, so the declared length equals the body
			// size.
			byte[] body = page.getBytes("ISO-8859-1");
			boolean found = exchange.getRequestURI().getPath().equals(path);
			// -1 tells the server to send the 404 with no body; a 200 declares the exact length.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found) out.write(body);
			}
		});
		this.server.start();
		return "http://127.0.0.1:" + this.server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		if (this.server != null) this.server.stop(0);
	}

	@Test
	public void liveInfoTaskReadsTheStatusPage() throws Exception {
		// Given base plus "/live/", the task is expected to request "/live/7.html" and map the
		// comma-separated fields in order: current listeners 3, online 1, peak 12, max 50, unique
		// 7, bitrate 128, with everything after that, commas included, as the song title.
		String base = serve("/live/7.html", "<html><body>3,1,12,50,7,128,Tone A, in A major</body></html>");
		Listener listener = new Listener();
		StreamInfo info = (StreamInfo) run(new LiveInfoTask(listener).execute(base + "/live/"), listener);
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(12, info.peakListeners);
		assertEquals(50, info.maxListeners);
		assertEquals(7, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Tone A, in A major", info.getSongTitle());
	}

	@Test
	public void liveInfoTaskGivesNullForABadPageOrNone() throws Exception {
		String base = serve("/live/7.html", "<html><body>no status here</body></html>");
		Listener listener = new Listener();
		// A page without a status line gives null here, and a path the server answers with 404
		// gives null on the next call.
		assertNull(run(new LiveInfoTask(listener).execute(base + "/live"), listener));
		listener = new Listener();
		assertNull(run(new LiveInfoTask(listener).execute(base + "/gone"), listener));
	}

	@Test
	public void metadataTasksReadTheTags() throws Exception {
		File file = File.createTempFile("track", ".wav");
		// 64 zero bytes make the file exist; its tags come only from what is registered with
		// ShadowMediaMetadataRetriever under its path.
		Files.write(file.toPath(), new byte[64]);
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "File artist");
		Listener listener = new Listener();
		TrackMetadata metadata = (TrackMetadata) run(new FileMetadataTask(listener).execute(file.getPath()), listener);
		assertEquals("File artist", metadata.artist);
		// No album was registered for the path, so the field stays null.
		assertNull(metadata.album);

		// Tags for the asset case are keyed by this descriptor, offset 0 and length 64, the same
		// triple AssetInfoTask is expected to open the retriever with.
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone C");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Scales");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		listener = new Listener();
		metadata = (TrackMetadata) run(new AssetInfoTask(listener).execute(asset), listener);
		assertEquals("Tone C", metadata.title);
		assertEquals("Scales", metadata.album);
		assertEquals("2024", metadata.year);
	}
}
