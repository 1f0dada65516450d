package net.mivorio.dev715649.app992346;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URI with an HTTP GET into a file, reporting the total size and then the progress every
 * chunk through a ProgressListener.
 */
public final class HttpDownloader {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        int getChunkSize();
    }

    private HttpDownloader() {
    }

    /**
     * Throws IOException when the server does not answer 2xx, when the response's MIME type is in
     * unacceptableMimeTypes, or when reading or writing fails. A download stopped by the listener
     * leaves the part written so far.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " for " + fromUri);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int chunkSize = listener.getChunkSize();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long nextReport = chunkSize;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    if (progressBytes >= nextReport) {
                        nextReport = progressBytes + chunkSize;
                        if (listener.onProgress(progressBytes))
                            return;
                    }
                }
                listener.onProgress(progressBytes);
            }
        } finally {
            connection.disconnect();
        }
    }
}
