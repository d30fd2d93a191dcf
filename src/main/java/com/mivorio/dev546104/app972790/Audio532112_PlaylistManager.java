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

//------------------------------------------------------------------------------
// This service is the master manager for loading, expanding and saving
// playlists. All of the heavy work of getting and processing playlists is
// done here.
//------------------------------------------------------------------------------
public class Audio532112_PlaylistManager
extends IntentService
{
    // ================================================================
    // Local variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread, so they are volatile to make each thread see the other's writes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate(), so it is null until the service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    // ================================================================
    // Static variables
    private static Playlist currentPlaylist;

    //------------------------------------------------------------------------------
    // Public constructor
    //------------------------------------------------------------------------------
    public Audio532112_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio532112_PlaylistManager");
    }

    // ================================================================
    // Supporting functions
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.action.LOAD", null, context, Audio532112_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
        // Putting 0 here turns off the freshness check, so loads started from this intent never
        // report STALE.
        loadIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    //------------------------------------------------------------------------------
    // Responds to a LOAD action
    // Loads the given filename and performs an optional freshness check against
    // the given maximum age (in milliseconds).
    // If the file is not fresh, then the status is set to STALE and null is returned.
    // If the maximum age is 0 (zero), no freshness check is performed.
    //------------------------------------------------------------------------------
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so the time spent loading does not count
                // toward the file's age.
                long timeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns without changing the status. The caller's cancellation
                // check then decides what is reported.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // The load did not complete
                    if (loader.hasFailed())
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Make sure that the file is 'fresh' enough.
                long fileAgeInMillis = timeMillis - loader.timestamp;
                // A negative age, meaning a modification time in the future, also counts as stale.
                // For example, with a maximum of 86400000 and a file modified 25 hours ago, the
                // age is 90000000, which is stale.
                if ((maxAgeMilliSecs > 0)
                    && ((fileAgeInMillis < 0) || (fileAgeInMillis > maxAgeMilliSecs)))
                {
                    updateStatus(PlaylistStatus.STALE);
                    playlist = null;
                }

                else
                {
                    // This playlist is not stale, so it loaded correctly
                    playlist = loader.createPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }

            catch (FileNotFoundException e)
            {
                playlist = null;
                updateStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                e.printStackTrace();
                playlist = null;
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    //------------------------------------------------------------------------------
    // Returns the status from the SharedPreferences for PlaylistManager
    //------------------------------------------------------------------------------
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus statusId = PlaylistStatus.UNKNOWN;

        // The status is saved in the Preferences DB. If it is not there, then the status UNKNOWN
        // is assumed.
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus name.
        // Only updateStatus writes this key, and it always stores statusId.name().
        if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS")))
            statusId = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return statusId;
    }

    //------------------------------------------------------------------------------
    // Getter method for the action and broadcast string prefix
    //------------------------------------------------------------------------------
    public static String getActionPrefix() { return "com.mivorio.dev546104.app972790.Audio532112.PlaylistManager."; }

    //------------------------------------------------------------------------------
    // Setter method for the current playlist
    //------------------------------------------------------------------------------
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    //------------------------------------------------------------------------------
    // Getter method for the current playlist
    //------------------------------------------------------------------------------
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    //------------------------------------------------------------------------------
    // Returns true if the status from the SharedPreferences for PlaylistManager
    // is EXPANDING, else false
    //------------------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    //------------------------------------------------------------------------------
    // Returns true if the status from the SharedPreferences for PlaylistManager
    // is LOADING or EXPANDING, else false
    //------------------------------------------------------------------------------
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus statusId = getStatus(context);
        return (statusId == PlaylistStatus.LOADING) ||
            (statusId == PlaylistStatus.EXPANDING);
    }

    //------------------------------------------------------------------------------
    // Returns true if the status from the SharedPreferences for PlaylistManager
    // is SAVING or EXPANDING, else false
    //------------------------------------------------------------------------------
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus statusId = getStatus(context);
        return (statusId == PlaylistStatus.SAVING) ||
            (statusId == PlaylistStatus.EXPANDING);
    }

    //------------------------------------------------------------------------------
    // Called by the OS
    //------------------------------------------------------------------------------
    @Override public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //------------------------------------------------------------------------------
    // Called by the OS
    //------------------------------------------------------------------------------
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled here on the main thread because onHandleIntent runs intents one at a
        // time. A queued CANCEL would only be seen after the current load or expansion had
        // finished.
        if ((intent != null) && ("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
            	expander.cancel();
            // When the service is destroyed, requests still queued behind the current one are
            // dropped.
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    //-------------------------------------------------------------------------------
    // Called by the OS
    //-------------------------------------------------------------------------------
    @Override public void onDestroy()
    {
        // If we are in the middle of something, then we need to cancel it so that the thread is ended.
        // Only a pending or running loader is cancelled. While the status is SAVING, the loader is
        // left alone so a save in progress is not cut off.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
            expander.cancel();
        
        super.onDestroy();
    }
 
    //------------------------------------------------------------------------------
    // Intent handler for this service
    // Dispatches and responds to various actions sent to the service.
    //------------------------------------------------------------------------------
    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            //------------------------------------
            // Load
            //------------------------------------
            if ("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.action.LOAD".equals(action))
            {
                // ================================
                // The incoming intent is
                // LOAD. Load the given file.
                // ================================
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent. createLoadIntent always
                // puts 0.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // =======================================================================
                // Broadcast an error if no filename was given or if the load was
                // cancelled.
                // =======================================================================
                if ((filename != null) && (!"".equals(filename)))
                {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The expander can still be the one left by an earlier EXPAND in this service
                    // instance, so its cancelled state also aborts this load.
                    if ((cancelled) ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled())))
                    {
                        // The load was cancelled
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else
                {
                    // A null or empty filename never reaches loadPlaylist. The error broadcast
                    // carries the filename as given, and leaves it out when it is null.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // A null playlist covers STALE, NOT_FOUND, ERROR_LOADING and a failed load, and
                // status tells them apart.
                if (playlist != null)
                {
                    // Send a broadcast to notify the Activity that the playlist was loaded successfully
                    if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so receivers that call
                        // getCurrentPlaylist() get this playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers use this status name to tell why the playlist was not loaded.
                    loadedIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS", status.name());
                    loadedIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }

            //------------------------------------
            // Expand
            //------------------------------------
            else if ("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.action.EXPAND".equals(action))
            {
                // Broadcast an error if the specified file did not expand.
                updateStatus(PlaylistStatus.EXPANDING);

                // =========================================
                // Get the currently-loaded playlist
                // =========================================
                Playlist currentPlaylist = Audio532112_PlaylistManager.getCurrentPlaylist();
                // This is null until a load, an expansion or setCurrentPlaylist has stored a
                // playlist in this process.
                if (currentPlaylist != null)
                {
                    Playlist expandedPlaylist = null;
                    String playlistId = currentPlaylist.id;

                    // =========================================
                    // Get the resources that we need for
                    // expanding
                    // =========================================
                    int filesResId = intent.getIntExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILES_RES_ID", 0);
                    // A missing resource ID extra stays 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME");
                    // Only an empty filename disables saving here. A null filename with the flag
                    // set reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(saveFilename)) ? false : intent.getBooleanExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Resources resources = null;

                    // ==================================================
                    // Make sure that the playlist is still
                    // valid. It may have been cancelled by the user.
                    // ==================================================
                    if (cancelled)
                    {
                        // The status is set before the error broadcast because broadcastError
                        // sends the current status.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else
                    {
                        // Get the resources for this app
                        resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null)
                            {
                                // ===========================================================
                                // Expand the current playlist using the given resource IDs.
                                // ===========================================================
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The playlist path and modes are copied onto the expander before
                                // expand() is called.
                                expander.path = currentPlaylist.path;
                                expander.expandMode = currentPlaylist.expandMode;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even when expand returned a playlist.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        // The expansion was cancelled
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (expandedPlaylist != null)
                    {
                        // ================================================
                        // Expanding was successful, so update the status,
                        // then broadcast a success and return
                        // ================================================
                        updateStatus(PlaylistStatus.EXPANDED);

                        // Pass this playlist to the AudioService
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The class name is needed here because the local currentPlaylist
                            // shadows the static field.
                            Audio532112_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // savePlaylist changes the status from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, saveFilename);
                    }
                    else
                    {
                        // ================================================
                        // Expanding failed, so broadcast an error
                        // and return
                        // ================================================
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // There is no current playlist to expand
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            //------------------------------------
            // Save
            //------------------------------------
            else if ("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.action.SAVE".equals(action))
            {
                // ================================
                // The incoming intent is
                // SAVE. Save the existing playlist.
                // ================================
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded or expanded. A null playlist ends in
                // ERROR_SAVING.
                Playlist playlistToSave = Audio532112_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
            }

            //------------------------------------
            // Cancel
            //------------------------------------
            else if ("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.action.CANCEL".equals(action))
            {
                // This action is handled in onStartCommand().
            }
        }
    }
    
    //-------------------------------------------------------------------------------
    // Saves the given playlist into the given filename.
    //-------------------------------------------------------------------------------
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist and a null or empty filename are all reported as ERROR_SAVING, with no
        // file written.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // This replaces any loader left from a LOAD. While the status is SAVING, onDestroy will
        // not cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
            
        try
        {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            
            // Send a broadcast to notify the Activity that the playlist was saved successfully
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(savedIntent);

        }
        catch (IOException e)
        {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    //-------------------------------------------------------------------------------
    // Updates the current service status
    //-------------------------------------------------------------------------------
    private void updateStatus(PlaylistStatus statusId)
    {
        // The field is set first because broadcastError reads it, and callers broadcast right
        // after updating.
        status = statusId;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            // Keep a reference to the current status in the preferences DB, just in
            // case the Activity needs to know the current status.
            SharedPreferences.Editor prefEditor = sharedPrefs.edit();
            if (prefEditor != null)
            {
                prefEditor.putString("STATUS", statusId.name());
                // commit() writes synchronously, so getStatus() sees the new value as soon as this
                // returns.
                prefEditor.commit();
            }
        }
    }
    
    //-------------------------------------------------------------------------------
    // Broadcasts an error. This is used primarily by the service for when an error
    // or cancellation occurs.
    //-------------------------------------------------------------------------------
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever updateStatus last stored, so callers must update the status
        // before they broadcast.
        errorIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
