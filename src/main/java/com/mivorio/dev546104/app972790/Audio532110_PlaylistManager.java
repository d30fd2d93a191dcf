/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and records each
 * phase as a PlaylistStatus in a volatile field and in a private SharedPreferences entry, which
 * the static getStatus helpers read. Results go out through LocalBroadcastManager as
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR broadcasts,
 * with extras for the filename, playlist id and status. A successful load or expansion replaces
 * the static shared playlist before its broadcast, and EXPAND reads that playlist and can save the
 * result. CANCEL is handled in onStartCommand, which flags the current loader and expander so the
 * worker reports a cancelled status.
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

public class Audio532110_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recently created loader, for loading or for saving, so that a CANCEL or
     * onDestroy can reach the one in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this, and nothing in this class sets it back to false, so it holds
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, and every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * This holds the last loaded or expanded playlist. EXPAND and SAVE act on it, so a LOAD or
     * setCurrentPlaylist must happen before they do anything useful.
     */
    private static Playlist sharedPlaylist;

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist. An intent with no such extra
     * gets a one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio532110_PlaylistManager.class);
        intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only in the FRESH case, after AudioService has been told about it. A
     * cancel, failure, stale file or missing file returns null. Storing the loader in the field
     * first lets a CANCEL flag it in the middle of a load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus failStatus;

        // On return, status is FRESH, STALE, NOT_FOUND or ERROR_LOADING. It stays unchanged when
        // the load reports cancel; the caller checks loader.isCancelled() afterwards.
        if (loader != null) {
            try {
                // The time is taken before the load, so read time does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Cancel and failure are checked before age. A cancelled load leaves the LOADING
                // status that the caller set.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // The age is in milliseconds only if loader.timestamp comes from the same clock as
                // currentTimeMillis.
                long age = now - loader.timestamp;
                // A negative age, meaning the timestamp is later than now, also counts as stale.
                // Example: with a max of 86400000, a playlist written 90000000 ms ago is STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException ex) {
                failStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failStatus);
        }

        return playlist;
    }

    /**
     * Reads the committed value, so it works from any context without binding to the service. It
     * returns UNKNOWN when nothing has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored text matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name and the STATUS key must match the ones setStatus writes.
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Action names and extra names use different prefixes. Senders and receivers must build them
     * from these two methods exactly.
     */
    public  static String getActionPrefix() {
        return "com.mivorio.dev546104.app972790.Audio532110.PlaylistManager.";
    }

    private static String getExtraPrefix() {
        return "com.mivorio.dev546104.app972790.PlaylistManager.extra.";
    }

    static void setCurrentPlaylist(Playlist sharedPlaylist) {
        Audio532110_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * IntentService needs a no-argument constructor, and the name passed up is used for its worker
     * thread.
     */
    public Audio532110_PlaylistManager() {
        super("Audio532110_PlaylistManager");
    }

    /**
     * Null or empty input gives ERROR_SAVING and an ERROR broadcast. Otherwise the playlist is
     * wrapped in a loader for writing, and success gives SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the new loader is stored, so onDestroy's SAVING check leaves this
        // write alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // SAVED is committed before the broadcast, so a receiver that calls getStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(getExtraPrefix() + "FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value. That is acceptable here because this runs on the worker thread or in lifecycle
     * callbacks.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current field value, so each caller sets the failure status just
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null until a load, an expansion or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the committed value, so they report whatever was last written, even by an
     * earlier instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so a write in progress runs to the end. The
        // expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // The loader is cancelled by writing its state directly, while the expander
                    // has its own cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to the worker one at a time, so LOAD, EXPAND and SAVE never
        // overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is committed before the input is checked, so a poller sees it even for
                // an intent that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                // If the extra is absent, the default is 86400000 ms, which is one day.
                // createLoadIntent's 0 skips the age check.
                long maxAgeMillis = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 1000*60*60*24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel flag wins, even when loadPlaylist has already returned a playlist and
                // set FRESH. The status becomes CANCELLED_LOADING and no loaded broadcast goes
                // out.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast so receivers can call
                        // getCurrentPlaylist.
                        sharedPlaylist = playlist;
                        loadIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                        loadIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                    return;
                }
                // This is reached when the playlist is null with no cancel. The status is then
                // STALE, NOT_FOUND or ERROR_LOADING, and the STATUS extra lets receivers tell them
                // apart.
                Intent loadIntent = new Intent();
                loadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
                loadIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                broadcastManager.sendBroadcast(loadIntent);

                return;
            }
            if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so that a setCurrentPlaylist call during the expansion
                // cannot change which playlist is used.
                final Playlist originalPlaylist = sharedPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String originalPlaylistId = originalPlaylist.id;
                // Callers must pass all four array resource ids, since 0, the default for a
                // missing extra, names no resource.
                final int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                // A null filename passes this check, because "".equals(null) is false.
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false));

                Playlist playlist = null;
                // This checks for a cancel before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander is stored in the field so that a CANCEL or onDestroy
                        // can stop it during expand.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(typesResId);
                            // Path and modes are carried over so the folder and play modes
                            // survive the expansion.
                            expander.path = originalPlaylist.path;
                            expander.expandMode = originalPlaylist.expandMode;
                            expander.shuffleMode = originalPlaylist.shuffleMode;
                            expander.repeatMode = originalPlaylist.repeatMode;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This is checked after expand returns, so a cancel during expansion throws away
                // the result even if one was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                if (playlist != null) {
                    // EXPANDED is set and AudioService is told before the shared playlist is
                    // replaced and the broadcast sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        loadIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                    // The save runs inside this same intent, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                }
                // This is reached when there are no resources or when build returned no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
            if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is shared now. With none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                savePlaylist(playlist, filename);
                return;
            }
            // The work for CANCEL was done in onStartCommand before this intent was queued, so
            // here the intent is only used up.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
