/*
 * Reads the tags of one asset through MediaMetadataRetriever and hands them to the callback given
 * at construction. doInBackground builds a TrackInfo from the retriever, or returns null if a
 * RuntimeException is thrown. In both cases the finally block releases the retriever and closes
 * the descriptor. onPostExecute passes the value to the callback, null included.
 */
package com.mivorio.dev546104.app972790;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled (uncompressed) asset; the descriptor is closed afterwards.
 */
public final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is read. The start offset and length limit the retriever to this
            // asset's bytes within the package file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A failed source or tag read sends null on to the callback.
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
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
