/*
 * Runs playlist jobs in the background: loading a playlist file, expanding the loaded playlist
 * with tracks from string-array resources, and saving a playlist to a file. Intents queue up, and
 * onHandleIntent dispatches them by action. Load goes through loadPlaylist, expand builds a
 * Playlist.PlaylistExpander, and save goes through savePlaylist. Each step records its progress
 * with setStatus and ends with a local broadcast. The loaded playlist sits in a static field, so
 * the expand and save actions can work on it and other code can read or replace it. A cancel
 * intent is handled in onStartCommand, so it can stop the loader or expander that is running while
 * the worker is busy.
 */
package com.mivorio.dev546104.app972790;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued intents one at a time on a worker thread. Each status is also written
 * to shared preferences, so other components can query it through getStatus without binding to
 * the service.
 */
public class Audio532116_PlaylistManager extends IntentService {

    /*
     * Actions
     */

    private static final String ACTION_LOAD = "com.mivorio.dev546104.app972790.Audio532116.PlaylistManager.action.LOAD";

    /**
     * The age limit of 0 turns off the freshness check in loadPlaylist, so a file that reads
     * without error is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio532116_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECONDS, 0L);
        return result;
    }

    /**
     * Expands the currently loaded playlist with the string arrays named by the four resource-id
     * extras, and can then save the result to the filename extra.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app972790.Audio532116.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.mivorio.dev546104.app972790.Audio532116.PlaylistManager.action.SAVE";

    /**
     * Acted on in onStartCommand, so the cancel takes effect while the worker thread is still busy
     * with the job it stops.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app972790.Audio532116.PlaylistManager.action.CANCEL";

    /*
     * Extras
     */

    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app972790.PlaylistManager.extra.";

    /**
     * Names the file to load or save. It is also copied into the LOADED, NOT_LOADED, SAVED and
     * ERROR broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * This and the next three extras are read only by the expand action, and each defaults to 0
     * when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not the empty string. With a null filename the flag
     * still reaches savePlaylist, which then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * A value of 0 or less disables the age check. Absent, the load action falls back to one day.
     */
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Holds a PlaylistStatus constant's name(), so receivers can rebuild it with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /*
     * Statuses
     */

    private static final String SHARED_PREFERENCES_PREFIX = "com.mivorio.dev546104.app972790.Audio532116.PlaylistManager";

    /**
     * setStatus stores the status name under this key in the private preferences file, and
     * getStatus reads it from there.
     */
    private static final String SHARED_PREFERENCE_STATUS = "STATUS";

    /*
     * Broadcasts
     */

    public static String getActionPrefix() {
        // Every action and broadcast name in this class starts with this string. The extra names
        // use a different prefix.
        return "com.mivorio.dev546104.app972790.Audio532116.PlaylistManager.";
    }

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev546104.app972790.Audio532116.PlaylistManager.broadcast.";

    /**
     * Carries the filename and playlist id. getCurrentPlaylist already returns the new playlist
     * when the broadcast is sent.
     */
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Carries the status that explains the failure and the filename.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Carries the id of the expanded playlist.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Carries the filename that was written.
     */
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Always carries the current status. The filename and playlist id are added only when known.
     */
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    /*
     * Fields
     */

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy, which run on the main
     * thread, hence volatile. savePlaylist also reuses it for writing.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * The expander of the current expand job, cancelled from the main thread by the cancel action
     * or onDestroy.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives the service instance. A successful load or expand replaces it, and
     * setCurrentPlaylist can replace it from outside.
     */
    private static Playlist loadedPlaylist;

    /**
     * Read by broadcastError and onDestroy. The copy in preferences outlives this instance, and
     * this field does not.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, by the cancel action. Any load or expand that this instance handles
     * afterwards reports itself cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Returns UNKNOWN when no status has been stored yet. Values round-trip because setStatus
     * stores name(); valueOf would throw IllegalArgumentException on any other string.
     */
    static PlaylistStatus getStatus(final ContextWrapper caller) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                caller.getSharedPreferences(SHARED_PREFERENCES_PREFIX, MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(SHARED_PREFERENCE_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reads the persisted status, so it works from any component with a ContextWrapper. It
     * reflects the last status written, even if no job is running now.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper caller) {
        return getStatus(caller) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Null until a load succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    public Audio532116_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audio532116_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every path in onHandleIntent may broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent is passed straight to super, and so is any action other than cancel.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // The loader is cancelled by setting its state directly, and the expander through
                // its cancel method. The worker sees either one when it checks isCancelled.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // super still queues the cancel intent, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, playlistLoader holds the saver created by savePlaylist, so it is not
        // cancelled. Otherwise a pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // A pending or running expander is cancelled whatever the status.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 3600 × 1000 = 86,400,000 ms, used only when the extra is
                // absent. createLoadIntent always sets 0.
                final long maxPlaylistAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECONDS, 24 *
                        3600 * 1000L);
                        /*
                         * Handle action LOAD
                         */
                if ((filename == null) || "".equals(filename)) {
                    // A null or empty filename fails before any loader is created, and the error
                    // broadcast carries the status but no filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, or leaves
                    // LOADING when the loader was cancelled.
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMilliseconds);
                    // A cancel that lands during the load wins over its result: the status becomes
                    // CANCELLED_LOADING and the playlist that was loaded is discarded.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null covers a stale or missing file, a read error and a failed loader.
                        // The status extra tells receivers which one happened.
                        if (playlist == null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // status is read after loadPlaylist has set it, so it names the
                            // reason, for example STALE or NOT_FOUND.
                            intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        } else {
                            if (playlist != null) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see this playlist.
                                loadedPlaylist = playlist;
                                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                                intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentBroadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so a concurrent setCurrentPlaylist cannot change the playlist partway
                // through this expansion.
                final Playlist loadedPlaylistNow = loadedPlaylist;
                if (loadedPlaylistNow == null) {
                    // With nothing loaded, the error broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = loadedPlaylistNow.id;
                    // All four ids must name string-array resources. getStringArray throws
                    // Resources.NotFoundException for an id such as the default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    /*
                     * Handle action EXPAND
                     */
                    Playlist expandedPlaylist = null;
                    // A cancel that came before this intent stops the expand before any work
                    // starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistNow.id);
                        return;
                    } else if (loadedPlaylistNow != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and title. Its
                            // path and its expand, shuffle and repeat modes are copied just below.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(loadedPlaylistNow.id,
                                            loadedPlaylistNow.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.path = loadedPlaylistNow.path;
                                playlistExpander.expandMode = loadedPlaylistNow.expandMode;
                                playlistExpander.shuffleMode = loadedPlaylistNow.shuffleMode;
                                playlistExpander.repeatMode = loadedPlaylistNow.repeatMode;
                                expandedPlaylist = playlistExpander.expand(files, titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // If the expander was cancelled, any expanded result is dropped and
                    // loadedPlaylist stays as it was.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (expandedPlaylist != null) {
                            // AudioService is notified after the status is set and before the
                            // broadcast goes out.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // From here on, getCurrentPlaylist returns the expanded playlist
                                // whose id this intent carries.
                                loadedPlaylist = expandedPlaylist;
                                intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(intentBroadcast);
                            }
                            // savePlaylist moves the status on to SAVED or ERROR_SAVING. A
                            // receiver of the EXPANDED broadcast may therefore see a later status.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // A null result from the expander is reported as ERROR_EXPANDING with
                            // the id of the playlist it started from.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment, including one set through
                // setCurrentPlaylist. A null playlist leads to ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Cancelling is handled in onStartCommand
                 */
            }
        }
    }

    /**
     * Returns a playlist only if loading succeeded and it is fresh enough. Age is measured as
     * startTime minus the loader timestamp. With a limit of 86,400,000 ms, a file stamped
     * 90,000,000 ms before the start is STALE. A negative age, meaning a timestamp in the future,
     * is also STALE unless the limit is 0 or less. If the loader is cancelled, the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMilliseconds) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so age is measured from the moment the load
                // began. Loading time therefore does not count against the limit.
                final long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A loader that is cancelled and has not failed matches neither branch, so the
                // status stays LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAge = (startTime - playlistLoader.timestamp);
                    // The boundary is accepted: with a limit of 86,400,000 ms, an age of exactly
                    // 86,400,000 ms is still FRESH. With a limit of 0, any age passes.
                    if ((maxPlaylistAgeMilliseconds <= 0) ||
                            !((playlistAge < 0) || (playlistAge > maxPlaylistAgeMilliseconds))) {
                        result = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist only when it is fresh. A stale
                        // load creates no playlist at all.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * The field is updated first, so broadcastError reports this status. commit() writes
     * synchronously, so getStatus sees the value once this method returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                this.getSharedPreferences(SHARED_PREFERENCES_PREFIX, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCE_STATUS, status.name());
                // commit() rather than apply(), so other components calling getStatus see the new
                // value straight away.
                editor.commit();
            }
        }
    }

    /**
     * Replaces the static playlist without changing the status or sending a broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, is refused before any file is touched.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saver is stored in playlistLoader while the status is SAVING, which is why
            // onDestroy leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is set only if save returned without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(ACTION_PLAYLIST_SAVED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentBroadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastError(final String playlistFilename, final String playlistId) {

        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ACTION_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it is, so callers must call setStatus first.
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentBroadcast);
    }
}
