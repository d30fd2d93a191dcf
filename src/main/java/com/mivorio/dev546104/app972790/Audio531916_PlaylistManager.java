/*
 * Background worker that loads, expands and saves a playlist one request at a time on the
 * IntentService worker thread, while CANCEL is handled at once in onStartCommand. Each step writes
 * its PlaylistStatus both to a field and to private shared preferences, so other components can
 * poll it through getStatus and the isXxx helpers. The playlist being worked on lives in a static
 * field shared by every instance: LOAD replaces it with the loaded playlist, EXPAND with an
 * expanded copy built from string-array resources, and SAVE writes it to a file. Results go out as
 * local broadcasts, and AudioService hears of each loaded or expanded playlist first.
 */
package com.mivorio.dev546104.app972790;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio531916_PlaylistManager extends IntentService
{
    /**
     * Name of the preferences file whose "STATUS" key mirrors the status field, so readers without
     * an instance can see it.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev546104.app972790.Audio531916.PlaylistManager";
    /**
     * Static, so it outlives any one service instance and is what SAVE and EXPAND operate on.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Once set it stays true for this instance, so any later LOAD or
     * EXPAND it handles ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so CANCEL and onDestroy can reach the expansion in progress from another
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
    
    public Audio531916_PlaylistManager() {
        super("Audio531916_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev546104.app972790.Audio531916.PlaylistManager.action.LOAD", null, context, Audio531916_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check, since loadPlaylist only tests age when
        // maxAge is positive.
        intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null on cancel, failure, staleness or a missing file. Cancel leaves the status as
     * the caller set it; the other outcomes set their own.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // A fresh loader per call; keeping it in the field lets onStartCommand and onDestroy
        // cancel it mid-load.
        this.loader = new Playlist.PlaylistLoader();
        Playlist loaded;
        if (this.loader == null) {
            loaded = null;
        }
        else {
            try {
                // The clock is read before loading, so age is measured from when the load began.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A positive max age rejects playlists that are too old or dated in the future
                final long age = currentTimeMillis - this.loader.timestamp;
                // Example: maxAge 86,400,000 (one day) with a timestamp two days old gives age
                // 172,800,000, which is too old, so STALE; a timestamp 1,000 ms ahead gives age
                // -1,000, also STALE.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                loaded = this.loader.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist and broadcasts
                // it.
                AudioService.onPlaylistLoaded(loaded);
                return loaded;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return loaded;
    }
    
    /**
     * Readable from any context, not only a running instance. With nothing stored it returns
     * UNKNOWN; setStatus always stores a constant's name(), which valueOf maps back.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audio531916_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }
    
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app972790.Audio531916.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio531916_PlaylistManager.currentPlaylist;
    }
    
    /**
     * True only while an EXPAND request is being handled.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Null or empty input sets ERROR_SAVING and sends an error broadcast that carries the filename
     * if it is non-null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The loader now wraps the playlist to save; onDestroy skips cancelling it while the
        // status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev546104.app972790.Audio531916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(intent);
            return;
        }
        catch (IOException ex) {
            // The failure falls through to the ERROR_SAVING status and error broadcast below.
            ex.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * commit() writes synchronously, so a getStatus call made right after sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences(Audio531916_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the status field's current name, so callers must call setStatus before
     * this, as every caller here does.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app972790.Audio531916.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio531916_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs,
        // which IntentService ensures by calling onCreate first.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to finish; a pending or running load and any expansion are
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev546104.app972790.Audio531916.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked, so a bad request briefly reports
            // LOADING before ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME");
            // When the extra is missing the limit is one day; createLoadIntent always sends 0,
            // which disables it.
            final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked even when a playlist came back and takes priority over any
            // result, reporting CANCELLED_LOADING.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev546104.app972790.Audio531916.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is updated before the broadcast, so receivers can read it
                // through getCurrentPlaylist.
                Audio531916_PlaylistManager.currentPlaylist = playlist;
                broadcastIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev546104.app972790.Audio531916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status name here tells receivers why nothing loaded, for example STALE,
            // NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(broadcastIntent);
            return;
        }
        if (!"com.mivorio.dev546104.app972790.Audio531916.PlaylistManager.action.EXPAND".equals(action)) {
            if ("com.mivorio.dev546104.app972790.Audio531916.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING for bad input.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio531916_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME"));
                return;
            }
            // CANCEL was acted on in onStartCommand.
            return;
        }
        // EXPAND works on the static current playlist; without one it ends at ERROR_EXPANDING with
        // no filename or id.
        this.setStatus(PlaylistStatus.EXPANDING);
        final Playlist currentPlaylist = Audio531916_PlaylistManager.currentPlaylist;
        if (currentPlaylist == null) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        final String playlistId = currentPlaylist.id;
        // Each resource id defaults to 0 when its extra is missing.
        final int filesResId = intent.getIntExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String filename = intent.getStringExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // The save flag is read unless the filename is exactly empty; a null filename still reads
        // it, and savePlaylist then reports ERROR_SAVING.
        if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }
        Playlist expanded;
        // A CANCEL that arrived earlier stops the request before any resources are read.
        if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, currentPlaylist.id);
            return;
        }
        else if (currentPlaylist != null) {
            final Resources resources = this.getResources();
            if (resources == null) {
                expanded = null;
            }
            else {
                // Assigned to the field before expanding, so a CANCEL arriving on the main thread
                // can stop it.
                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                if (this.expander == null) {
                    expanded = null;
                }
                else {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // The expanded copy keeps the source playlist's path and its expand, shuffle
                    // and repeat modes.
                    expander.path = currentPlaylist.path;
                    expander.expandMode = currentPlaylist.expandMode;
                    expander.shuffleMode = currentPlaylist.shuffleMode;
                    expander.repeatMode = currentPlaylist.repeatMode;
                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        else {
            expanded = null;
        }
        // Cancellation is tested before the null check, so a cancelled expansion reports
        // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        if (this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
        }
        if (expanded == null) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
        }
        // Order here: store EXPANDED, notify AudioService, replace the static playlist and
        // broadcast, then optionally save. A save moves the status on to SAVING and then SAVED or
        // ERROR_SAVING.
        this.setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev546104.app972790.Audio531916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio531916_PlaylistManager.currentPlaylist = expanded;
            broadcastIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcaster.sendBroadcast(broadcastIntent);
        }
        if (saveAfterExpanding) {
            // The expanded playlist is saved, not the one that was loaded before expansion.
            this.savePlaylist(expanded, filename);
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is acted on here on the main thread, because onHandleIntent runs queued intents
        // one at a time and would reach it only after the current request.
        if (intent != null && "com.mivorio.dev546104.app972790.Audio531916.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service also calls onDestroy, which cancels any loader or expander
            // still pending or running.
            this.stopSelf();
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // is ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
