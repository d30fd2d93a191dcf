/*
 * Runs playlist loading, expansion and saving as queued intents on a background worker, and
 * reports results to AudioService and through local broadcasts named from getActionPrefix(). LOAD
 * reads a playlist file, checks its age and makes it the static current playlist. EXPAND rebuilds
 * the current playlist from string-array resources and can then save it, and SAVE writes the
 * current playlist to a file, so both need a playlist set earlier by LOAD or setCurrentPlaylist.
 * Each step records a PlaylistStatus both in a field and in shared preferences, so the static
 * status helpers can report progress from any context. A CANCEL intent is handled in
 * onStartCommand, outside the worker, by flagging the service and cancelling the active loader or
 * expander.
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

/**
 * As an IntentService it hands each intent to onHandleIntent one at a time on a single worker
 * thread, so a LOAD, EXPAND and SAVE sent together run in the order they were sent.
 */
public class Audio532246_PlaylistManager extends IntentService {
    /**
     * Each ACTION string picks a branch in onHandleIntent, except CANCEL, which onStartCommand
     * handles; all four begin with getActionPrefix().
     */
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app972790.Audio532246.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app972790.Audio532246.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app972790.Audio532246.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app972790.Audio532246.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app972790.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * broadcastError copies this field into its intent, so each error path calls setStatus before
     * broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Being static, the current playlist is shared by every instance of the service and by the
     * static getters, and it outlives any one service instance.
     */
    private static Playlist currentPlaylist;

    public Audio532246_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio532246_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctxt,
    	    String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, ctxt,
    	    	Audio532246_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);

     	// By default, request "unlimited" staleness.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    	// The 0 set here makes loadPlaylist skip the age check; an intent without the extra gets
    	// one day instead, from the default in onHandleIntent.
    	return intent;
	}

    /**
     * Returns null if the file is cancelled, failed, stale, missing or unreadable. On cancel the
     * status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        Playlist playlist = null;
        // Stored in the field, not a local, so onStartCommand and onDestroy can cancel this loader
        // while load() runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The age is measured from before load(), so time spent loading does not count
                // toward staleness.
                long startTime = new java.util.Date().getTime();
                playlistLoader.load(this, filename);
                // A loader that has both failed and been cancelled still records ERROR_LOADING
                // here, but onHandleIntent then sees the cancel and overwrites it with
                // CANCELLED_LOADING.
                if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;
                // Example: timestamp 1,000,000 and startTime 4,600,000 give an age of 3,600,000
                // ms, under the one-day limit of 86,400,000, so the file counts as fresh; a
                // timestamp later than startTime gives a negative age and counts as stale whenever
                // maxAgeMsecs is above 0.
                long age = startTime - playlistLoader.timestamp;
                if (maxAgeMsecs > 0 && (age < 0 || age > maxAgeMsecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is recorded and AudioService is told before onHandleIntent does its cancel
                // check, so a cancel that arrives just after loading still leads to a
                // CANCELLED_LOADING broadcast even though AudioService already holds the playlist.
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // tell AudioService about new playlist
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException. The null result then leads onHandleIntent to send
                // PLAYLIST_NOT_LOADED with status NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus saved, so any component of the app can query it without
     * holding the service. If the key is missing the result is UNKNOWN; a stored string that is
     * not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
            "com.mivorio.dev546104.app972790.Audio532246.PlaylistManager",
            Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Receivers add "broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_NOT_LOADED",
     * "broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED" or "broadcast.ERROR" to this
     * prefix to match the broadcasts sent here.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app972790.Audio532246.PlaylistManager.";
    }
    /**
     * EXPAND and SAVE read the playlist set here, and LOAD and EXPAND replace it when they
     * succeed.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        Intent intent;
        // A null playlist or a null or empty filename skips saving and goes straight to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is set before the loader is created so that onDestroy, which does not cancel
            // the loader while the status is SAVING, lets this save finish.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                // Returning here keeps the success path away from the error tail below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for bad arguments and when save() throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so getStatus called from another component sees the new value
     * as soon as this returns; it runs on the worker thread, so the write does not block the main
     * thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev546104.app972790.Audio532246.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are attached only when non-null, so receivers must allow either
     * extra to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    /**
     * Reads the saved status once, so both comparisons use the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is set here because onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent, and every broadcast in this class uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Don't cancel saving!
        if ((status != PlaylistStatus.SAVING) &&
            (playlistLoader != null) &&
            (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The loader is cancelled by setting its state directly, but only when it is not
            // saving; the expander below is cancelled in every case.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0, which turns the age check off; without
                // the extra the limit is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

                // An empty or null filename fails at once, before any loader is created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel counts if it came through the service flag, the loader or the expander,
                // and it takes priority over any playlist that was loaded.
                if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled()) ||
                   ((playlistExpander != null) && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // With no cancel, a null playlist means the load failed, the file was stale or it
                // was not found, and the saved status (ERROR_LOADING, STALE or NOT_FOUND) tells
                // receivers which.
                if (playlist == null) {
                    Intent failureIntent = new Intent();
                    failureIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    failureIntent.putExtra(EXTRA_STATUS, status.name());
                    failureIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(failureIntent);
                }
                else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast so that a receiver
                        // calling getCurrentPlaylist gets the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works only on the current playlist; if there is none it ends in
                // ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = getCurrentPlaylist();
                String playlistId = null;

                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0, which is not a valid id, so the sender must
                    // supply all four array extras for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces this to false. With a null filename and the
                    // flag set, savePlaylist is still called and then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    Playlist playlist = null;
                    // This checks for a cancel that arrived before expansion started; a cancel
                    // during expansion is caught by the isCancelled check after it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] uris = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Carries the source playlist's path and modes over to the
                                // expanded playlist.
                                playlistExpander.path =
                                sourcePlaylist.path;
                                playlistExpander.expandMode =
                                sourcePlaylist.expandMode;
                                playlistExpander.shuffleMode =
                                sourcePlaylist.shuffleMode;
                                playlistExpander.repeatMode =
                                sourcePlaylist.repeatMode;
                                // expand returns a builder, and build() produces the new playlist
                                // that replaces the source.
                                playlist = playlistExpander.expand(uris, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The playlistId captured earlier is used, so the error broadcast names the
                    // source playlist.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the new playlist becomes current before the broadcast
                            // goes out.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, so setting it here only makes it visible
                // a little earlier.
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist this ends in ERROR_SAVING and an error broadcast
                // carrying the filename.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, before it is queued, so a CANCEL
     * reaches the loader or expander while the worker is still busy. The CANCEL intent is still
     * passed to super and later reaches onHandleIntent, where it does nothing. stopSelf() asks the
     * service to stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // The loader is cancelled the same way as in onDestroy, by setting its state,
                // while the expander has a cancel() method.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
