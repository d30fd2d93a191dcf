/*
 * Reads the tags of the first address given into a TrackInfo and passes it to the callback in
 * onPostExecute. When the source can't be read, it passes null instead.
 */
package com.mivorio.dev546104.app972790;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file at a web address.
 */
public final class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is used. The empty header map still selects the overload that accepts a
            // network address.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A source that can't be opened ends here, and the callback then receives null.
            return null;
        } finally {
            try {
                // Runs on every path, so the retriever's native resources are freed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
