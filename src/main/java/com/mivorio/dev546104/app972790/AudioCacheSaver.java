package com.mivorio.dev546104.app972790;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Saves the cache map registered under a cache file name to that file; answers SAVED, CANCELLED (no map
 * registered) or ERROR, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it shows the cache's notification while it runs. */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        if (cache == null) {
            result = "CANCELLED";
        } else {
            try {
                cache.write(this, filename);
            } catch (Exception e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        broadcast(this, "com.mivorio.dev546104.app972790.AudioCacheSaver.broadcast." + result, intent);
    }

    /** The notification of a cache file job, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    /** Sends a local broadcast carrying the request's extras. */
    static void broadcast(Context context, String action, Intent request) {
        Intent i = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }
}
