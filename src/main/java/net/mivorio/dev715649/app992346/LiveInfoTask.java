package net.mivorio.dev715649.app992346;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, the stream URL (without a trailing slash) plus "/7.html",
 * and hands the StreamInfo read from it to the listener; null when the page could not be had or
 * read.
 */
public class LiveInfoTask extends ControlTask<String, StreamInfo> {

	/**
	 * A listener for one stream's info: onResult with the info, onError with the failed request and
	 * a negative code.
	 */
	public interface ResultListener {
		void onError(String request, int errorCode);

		void onResult(StreamInfo streamInfo);
	}

	private static final int TIMEOUT_MILLISECS = 10000;
	// The status page is one short line; anything longer is not one.
	private static final int MAX_PAGE_BYTES = 16 * 1024;

	public LiveInfoTask(TaskListener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		String url = urls[0];
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url + "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			// SHOUTcast v1 servers serve the status page, not the stream, to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1 && page.size() < MAX_PAGE_BYTES && !isCancelled()) {
					page.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return StreamInfo.parse(page.toString("ISO-8859-1"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
