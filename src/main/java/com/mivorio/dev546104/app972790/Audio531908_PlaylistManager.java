/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * stored playlist file, expanding the current playlist from string-array resources, and saving it.
 * Each step records a PlaylistStatus in private SharedPreferences, so the static helpers can read
 * progress from any ContextWrapper, and reports its outcome as a LocalBroadcastManager broadcast.
 * The loaded or expanded result is held in the static currentPlaylist, which later expand and save
 * intents read. Cancel intents are acted on in onStartCommand on the main thread rather than
 * waiting in the queue.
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

public class Audio531908_PlaylistManager extends IntentService {

    /**
     * Prefix for the action and broadcast names; with its trailing dot removed it also names the
     * SharedPreferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev546104.app972790.Audio531908.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL_LOADING = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app972790.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum age of the stored playlist in milliseconds; when the extra is absent the one-day
     * default is used, and 0 or a negative value turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * LOADED carries the filename and playlist id, NOT_LOADED carries the status and filename, and
     * ERROR carries the status plus whichever of filename and id are known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS";
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
     * replaced after a successful load or expand and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value last written to SharedPreferences; volatile because onDestroy reads it on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so onStartCommand and onDestroy, on the main thread, see the loader or expander the
     * worker thread most recently created and can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so later load or expand
     * intents handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio531908_PlaylistManager() {
        super("Audio531908_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 disables the staleness check, so the stored file is used whatever its
     * timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio531908_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. On cancel
     * the status stays as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before loading so a cancel intent arriving on the main thread can
        // mark this loader cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            // Try to load the playlist from internal storage
            try {
                // The time is taken before load runs. Example: with maxAgeMillisecs 86,400,000 and
                // a file timestamp 90,000,000 ms older, the age exceeds the limit and the status
                // becomes STALE.
                final long loadMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader was cancelled neither branch sets a status, leaving LOADING for
                // onHandleIntent to turn into CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillisecs = loadMillisecs - loader.timestamp;

                    // A negative age also counts as stale
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {

                        // Should reload the playlist from the URL
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // Create the playlist
                        playlist = loader.createPlaylist(this);

                        // Set the status
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gives NOT_FOUND, which onHandleIntent then reports in a
                // NOT_LOADED broadcast rather than an error broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * These helpers read the persisted status, so they work from any component without a reference
     * to the service, and see only what the last setStatus committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

        // Get the saved status
        final SharedPreferences sp = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name,
            // for example after a PlaylistStatus constant is renamed; setStatus writes only name()
            // values.
            returnStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return returnStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Saves through a new loader built from the playlist, replacing the loader field; onDestroy
     * leaves the loader alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast carrying just the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Create a playlist loader
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            // Save the playlist
            try {
                // SAVED is set only after save returns without an IOException, and before the
                // broadcast, so receivers that read the status already see SAVED.
                loader.save(this, filename);

                // Playlist has been saved
                setStatus(PlaylistStatus.SAVED);

                // Create the intent to broadcast the event and send it
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Fall through and error below
            }
        }
        // The status must be set before broadcastError because that method copies the current
        // status into the intent.
        setStatus(PlaylistStatus.ERROR_SAVING);

        // If the status is an error then may not have playlist ID
        broadcastError(filename, null);
    }

    /**
     * Updates the volatile field, then persists the name; commit writes synchronously, so the
     * value is stored before the caller's next step broadcasts.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;
        // Save the status so can get it later
        final SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", s.name());
                spe.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must handle either being
     * absent.
     */
    private void broadcastError(final String filename, final String playlistId) {

        // Create the intent used to broadcast an error
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is committed first so status readers see the load before any file work
                // starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Three signals count as cancellation: the service flag, the loader, or an
                    // expander left from an earlier expand intent; each yields CANCELLED_LOADING
                    // and an error broadcast without a playlist id.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // If cancelled then may not have Playlist
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {

                            // Set the current playlist and broadcast an event
                            if (playlist != null) {

                                // Create the intent to broadcast the event and send it
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful load, so a
                                // stale or failed load keeps the previous playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Create the intent to broadcast the event and send it
                            final Intent broadcastIntent = new Intent();
                            // Reached when loadPlaylist returned null without cancellation;
                            // EXTRA_STATUS tells the receiver why, for example STALE or NOT_FOUND.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // If an error then may not have playlist ID
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Make a reference to the playlist we are using
                final Playlist sourcePlaylist = currentPlaylist;

                // Expansion works on one read of currentPlaylist, so setCurrentPlaylist calls
                // during the run do not change its source; with no current playlist it ends in
                // ERROR_EXPANDING with no ids.
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;

                    String filename = null;
                    Playlist playlist = null;
                    // Each resource id extra defaults to 0 when absent; all four arrays are read
                    // and handed to expand together.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks saving here; a null filename passes this test,
                    // and savePlaylist then rejects it with ERROR_SAVING after the expanded
                    // playlist has been broadcast.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that came before expansion starts returns at once, with the source
                    // playlist id in the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {

                            // The expander takes the source id and title and copies the source's
                            // path and expand, shuffle and repeat modes before expand runs.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                final String[] fileRefs = resources.getStringArray(filesResId);
                                final String[] titleRefs = resources.getStringArray(titlesResId);
                                final String[] descriptionRefs = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeRefs = resources.getStringArray(trackTypesResId);
                                expander.path = sourcePlaylist.path;
                                expander.expandMode = sourcePlaylist.expandMode;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                playlist = expander.expand(fileRefs, titleRefs, descriptionRefs, trackTypeRefs).build();
                            }
                        }
                    }
                    // Expansion may have been cancelled
                    if (expander != null && expander.isCancelled()) {
                        // expander.cancel() from onStartCommand may land during expand; this check
                        // takes priority, and any playlist built is not used.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // If cancelled, then may not have playlist ID
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // On success the order is: status EXPANDED, AudioService notified,
                            // currentPlaylist replaced along with the broadcast, then the optional
                            // save, which moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            // Expansion has been done, now do something with the expanded playlist if necessary
                            if (playlist != null) {

                                // Create the intent to broadcast the event and send it
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);

                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // If an error, may not have playlist ID
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Get the filename
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save this playlist
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL_LOADING.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a loader or expander that onHandleIntent is running now instead of waiting
            // behind it.
            if (ACTION_CANCEL_LOADING.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id asks the system to stop the service even with
                // intents still queued; super.onStartCommand below still queues this cancel
                // intent, which onHandleIntent ignores.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
