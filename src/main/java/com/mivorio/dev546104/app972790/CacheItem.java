package com.mivorio.dev546104.app972790;

/**
 * The cache record of one track (keyed by its url): where its download and playback stand, and its file.
 */
public class CacheItem {

    /** Download and playback states; stored and broadcast by name(). */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    /** The file is downloaded in full. */
    public boolean downloaded;
    /** File name in the download directory (AudioCacheService.getCachedFilePath makes it a path). */
    public String fileName = "";
    /** Playback position in ms. */
    public int progress;

    /** A record for a key the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
