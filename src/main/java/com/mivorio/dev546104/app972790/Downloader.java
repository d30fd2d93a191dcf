package com.mivorio.dev546104.app972790;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener that can stop it.
 */
final class Downloader {

    /** Told the size, then the bytes received every getProgressInterval() bytes and at the end. */
    interface ProgressListener {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long bytes);
    }

    private Downloader() {
    }

    /**
     * Throws IOException for a status other than 200 or a content type listed as unacceptable; a transfer
     * that fails leaves no file. Stopped by the listener, it returns and leaves the part received.
     */
    static void download(String fromUri, File to, String acceptHeader, Collection<String> unacceptableContentTypes,
            ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String type = connection.getContentType();
            if (type != null && unacceptableContentTypes != null
                    && unacceptableContentTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            listener.setTotalBytes(connection.getContentLength());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long next = listener.getProgressInterval();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= next) {
                        if (listener.onProgress(bytes))
                            return;
                        next = bytes + listener.getProgressInterval();
                    }
                }
                listener.onProgress(bytes);
            } catch (IOException e) {
                to.delete();
                throw e;
            }
        } finally {
            connection.disconnect();
        }
    }
}
