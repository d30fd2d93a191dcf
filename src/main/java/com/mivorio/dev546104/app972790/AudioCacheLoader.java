package com.mivorio.dev546104.app972790;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Loads a cache file and registers its map under the file name; answers LOADED, FILE_NOT_FOUND or ERROR,
 * with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.mivorio.dev546104.app972790.AudioCacheLoader.broadcast." + result, intent);
    }
}
