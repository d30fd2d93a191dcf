package com.mivorio.dev546104.app972790;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by track url; a cache file is JSON in the app's files.
 */
public class AudioCacheMap {

    /** Told when the map deletes a record's file. */
    public interface DeleteListener {
        void onDeleted(String key, String filename, boolean success);
    }

    /** The map in use before a service makes its own. */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);
    /** The download directory; AudioCacheService sets it. */
    static File directory;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    public DeleteListener deleteListener;
    public AudioCacheController.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The record, or an empty one for a key the map does not hold. */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The record, added when the map does not hold it. */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = record(key);
        if (item.status != status) {
            item.status = status;
            changed(key, item);
        }
    }

    public void setPersisted(String key, boolean persisted) {
        CacheItem item = record(key);
        if (item.downloaded != persisted) {
            item.downloaded = persisted;
            changed(key, item);
        }
    }

    public void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.status);
    }

    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public String getDirectory() {
        return directory.getAbsolutePath();
    }

    /** The path of the record's file, "" when it has none. */
    public String getFilePath(String key) {
        String name = getItem(key).fileName;
        return name.length() > 0 ? new File(directory, name).getAbsolutePath() : "";
    }

    /** Sets the record's file; the file is kept by name, in the download directory. */
    public void setFilePath(String key, String path) {
        record(key).fileName = new File(path).getName();
    }

    /** A path in the download directory for a url: its file name after the url's hash, so urls stay apart. */
    public String createFilePath(String url) {
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(directory, name).getAbsolutePath();
    }

    /**
     * Takes the records of other, which is newer, except where only this map holds a key's download.
     * A downloaded file of this map that the taken record does not use is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            if (mine != null && mine.downloaded && !theirs.downloaded)
                continue;
            items.put(entry.getKey(), theirs);
            if (mine != null && mine.downloaded && !mine.fileName.equals(theirs.fileName)) {
                File file = new File(directory, mine.fileName);
                boolean deleted = file.delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(entry.getKey(), file.getAbsolutePath(), deleted);
            }
        }
    }

    /** Reads a cache file; FileNotFoundException when there is none. */
    public static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; )
                text.append(line);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text.toString());
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = map.record(key);
            item.status = CacheItem.Status.valueOf(record.getString("status"));
            item.downloaded = record.getBoolean("downloaded");
            item.fileName = record.getString("fileName");
            item.progress = record.getInt("progress");
        }
        return map;
    }

    /** Writes the records to a cache file. */
    public void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                    .put("downloaded", item.downloaded).put("fileName", item.fileName).put("progress", item.progress));
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
