package com.mivorio.dev546104.app972790;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads a live stream's figures from the status page (/7.html) of its server. A failed lookup
 * tells the listener the stream's uri and a code, then hands it TrackInfo2.empty().
 */
public final class StreamMetadataTask extends TrackInfoTask<String, TrackInfo2> {

    /** Hears a status lookup's outcome on the main thread. */
    public interface ActionListener {

        void onMetadata(TrackInfo2 metadata);

        /** A failed lookup: the stream's uri and one of the ERROR_ codes. */
        void onResult(String uri, int code);
    }

    /** The address has no status page: not a web address, or the page holds no figures. */
    public static final int ERROR_NO_STATUS = -1;
    /** The server could not be reached or the read broke off. */
    public static final int ERROR_NETWORK = -2;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = -3;
    /** The server did not answer in time. */
    public static final int ERROR_TIMEOUT = -4;

    /** Connect and read time limit in ms. */
    static int timeout = 10000;

    private final ActionListener listener;
    private String uri;
    private int code;

    public StreamMetadataTask(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris) {
        uri = uris[0];
        code = ERROR_NO_STATUS;
        try {
            URL url = new URL(new URL(uri), "/7.html");
            if (!url.getProtocol().startsWith("http"))
                return null;
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Shoutcast serves the status page to browsers only; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    code = ERROR_HTTP;
                    return null;
                }
                // A status page is short: reading stops at 8 KB in case the answer is the stream.
                char[] page = new char[8192];
                int length = 0;
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                for (int n; length < page.length && (n = reader.read(page, length, page.length - length)) > 0; )
                    length += n;
                return TrackInfo2.parse(new String(page, 0, length));
            } finally {
                connection.disconnect();
            }
        } catch (SocketTimeoutException e) {
            code = ERROR_TIMEOUT;
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            code = ERROR_NETWORK;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo2 metadata) {
        if (metadata == null) {
            listener.onResult(uri, code);
            metadata = TrackInfo2.empty();
        }
        listener.onMetadata(metadata);
    }
}
