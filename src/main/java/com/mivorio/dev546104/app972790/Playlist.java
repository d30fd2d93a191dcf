package com.mivorio.dev546104.app972790;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track and the play order.
 */
public class Playlist {

    /** Play in list order or shuffled. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** What follows the last track, or the current one when it ends. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the list is expanded. */
    public enum ExpandMode { AUTOMATIC }

    /** Why advance is called. */
    public enum AdvanceReason { MANUAL }

    /** Owner's id (the screen's class name). */
    public final String id;
    /** Title, or null. */
    public final String title;
    /** Path "folder/name" the screen gives the list. */
    public final String path;
    /** Asset folder: path up to its last '/', or null. */
    public final String folder;
    /** How the list was expanded. */
    public ExpandMode expandMode;
    /** Shuffle mode followed by advance and previous. */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Repeat mode, followed by the audio service. */
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Playback state of the service while it plays this list. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private final int[] order;
    /** False until shuffle has drawn an order: a list set to SHUFFLE as a field draws one on first use. */
    private boolean shuffled;
    private int currentIndex;

    private Playlist(PlaylistExpander expander) {
        id = expander.id;
        title = expander.title;
        path = expander.path;
        folder = path != null && path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : null;
        expandMode = expander.expandMode;
        shuffleMode = expander.shuffleMode;
        repeatMode = expander.repeatMode;
        items = new ArrayList<>(expander.items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when some track of the resource arrays is not an asset, so the list is saved and refreshed. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        int count = resources.getStringArray(filesResId).length;
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.parse(types[i]) != AudioItem.TrackType.ASSET)
                return true;
        }
        return false;
    }

    /** Kept for the screens' sync step: playlists need no shared state checked. */
    public static void checkState() {
    }

    /** Number of tracks. */
    public int size() {
        return items.size();
    }

    /** Track at index, or null outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Uri of the track at index, or null outside the list. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of the current track, -1 when the list is empty. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index the current track. */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** The current track, or null. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True for an index inside the list. */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** True when index is the current track. */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Index of the first track that isSameAs item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /** Index of the first track with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /** True when other is a copy of this screen's list (same id and path), perhaps with other tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(path, other.path);
    }

    /** True when o is this very playlist object. */
    public boolean matches(Object o) {
        return this == o;
    }

    /** True when other plays its tracks in the same shuffled order as this list. */
    public boolean sharesOrderWith(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** Draws a new random play order (used while shuffleMode is SHUFFLE). */
    public void shuffle() {
        shuffled = true;
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /** Moves to the next track in play order, from the last to the first. */
    public void advance(AdvanceReason reason) {
        if (!items.isEmpty())
            currentIndex = trackAt((playPosition() + 1) % items.size());
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous() {
        if (items.isEmpty())
            return;
        int position = playPosition() - 1;
        currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
    }

    /** True when the current track is the last in play order (the audio service stops there unless repeating). */
    public boolean isLastInOrder() {
        return playPosition() == items.size() - 1;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return currentIndex;
        if (!shuffled)
            shuffle();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex)
                return i;
        }
        return -1;
    }

    /** Makes a playlist from a screen's resource arrays; a manager's expansion can be cancelled. */
    public static class PlaylistExpander {
        /** Owner's id (the screen's class name). */
        public String id;
        /** Title, or null. */
        public String title;
        /** Path "folder/name" of the list. */
        public String path;
        /** Expand mode of the list. */
        public ExpandMode expandMode;
        /** Shuffle mode of the list. */
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        /** Repeat mode of the list. */
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        /** A screen's expander. */
        public PlaylistExpander(Context context) {
        }

        /** A manager's expander for the list with this id and title. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four resource arrays; returns this. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            Resources r = context.getResources();
            return expand(r.getStringArray(filesResId), r.getStringArray(titlesResId),
                    r.getStringArray(descriptionsResId), r.getStringArray(trackTypesResId));
        }

        /** Adds one track per file, stopping early when cancelled; returns this. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null,
                        AudioItem.TrackType.parse(trackTypes[i])));
            }
            running = false;
            done = true;
            return this;
        }

        /** The playlist made so far. */
        public Playlist build() {
            return new Playlist(this);
        }

        /** Stops a running or pending expansion. */
        public void cancel() {
            cancelled = true;
        }

        /** True once cancelled. */
        public boolean isCancelled() {
            return cancelled;
        }

        /** True before expand has started. */
        public boolean isPending() {
            return !running && !done;
        }

        /** True while expand runs. */
        public boolean isRunning() {
            return running;
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's private files, with its save time. */
    public static class PlaylistLoader {
        /** Progress of a load or save. */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Progress; a manager sets CANCELLED to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded or saved file was written (System.currentTimeMillis()). */
        public long timestamp;

        private Playlist playlist;

        /** A loader for load. */
        public PlaylistLoader() {
        }

        /** A loader for save. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when it is absent, IOException when it is bad. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                PlaylistExpander expander = new PlaylistExpander(json.optString("id", null), json.optString("title", null));
                expander.path = json.optString("path", null);
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length() && state != LoaderState.CANCELLED; i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    expander.items.add(new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), t.optString("album", null), t.optString("artist", null),
                            t.optString("year", null), AudioItem.TrackType.valueOf(t.getString("trackType"))));
                }
                timestamp = json.getLong("timestamp");
                playlist = expander.build();
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.RUNNING)
                state = LoaderState.FINISHED;
        }

        /** The playlist read by load. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("trackType", item.trackType.name()));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("path", playlist.path).put("items", tracks);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            state = LoaderState.FINISHED;
        }

        /** True when load or save failed. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** True once cancelled. */
        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** True before load or save has started. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** True while load or save runs. */
        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
