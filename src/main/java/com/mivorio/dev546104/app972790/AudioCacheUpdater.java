package com.mivorio.dev546104.app972790;

import android.app.IntentService;
import android.content.Intent;

/**
 * Marks a download done in a cache file other than the current one (the map registered under its name,
 * else the file) and saves that file; answers SAVED or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it shows the cache's notification while it runs. */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev546104.app972790.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev546104.app972790.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null && getFileStreamPath(filename).exists())
                cache = AudioCacheMap.read(this, filename);
            if (cache == null)
                cache = new AudioCacheMap(null);
            cache.setFilePath(key, intent.getStringExtra("com.mivorio.dev546104.app972790.extra.PATH"));
            cache.setPersisted(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, filename);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.mivorio.dev546104.app972790.AudioCacheUpdater.broadcast." + result, intent);
    }
}
