package com.mivorio.dev546104.app972790;

/**
 * What a screen asks of the audio cache: downloads and the cache records, keyed by track url.
 */
public interface AudioCacheController {

    /** Told each time a record's status changes. */
    interface StatusListener {
        void onStatusChanged(String itemKey, CacheItem.Status newStatus);
    }

    boolean queueDownload(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    void setDownloaded(String key, boolean downloaded);

    void setStatus(String key, CacheItem.Status status);

    void setPlaybackPosition(String key, int position);

    void loadAndMerge(String filename);
}
