package com.mivorio.dev546104.app972790;

/**
 * Whether tracks are cached: caching needs storage, automatic downloads a network.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return DeviceState.isStorageAvailable();
    }

    public static boolean isAutoDownloadEnabled() {
        return DeviceState.isNetworkAvailable();
    }
}
