package com.mivorio.dev546104.app972790;

/**
 * Hears the result of a tag lookup (AssetMetadataTask, RemoteMetadataTask) on the main thread.
 */
public interface TrackInfoCallback {

    /** The file's tags, or null when they could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
