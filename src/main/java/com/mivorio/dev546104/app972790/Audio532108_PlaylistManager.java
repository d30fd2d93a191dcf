/*
 * Loads, expands and saves a single shared Playlist in response to queued intents, reporting each
 * outcome both as a persisted status and as a local broadcast. A load reads a file through a
 * PlaylistLoader and, if it is fresh enough, makes it the static current playlist; an expand
 * rebuilds that current playlist from four string-array resources and may save it; a save writes
 * the current playlist back through a loader. Cancel intents are handled in onStartCommand, which
 * flags the running loader or expander from the main thread. An expand or save only finds a
 * playlist after a successful load, expand or setCurrentPlaylist call.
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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. It stores
 * each step's status in SharedPreferences so getStatus can read it from any context. Each result
 * is announced with action getActionPrefix() + "broadcast." + name, e.g.
 * "...PlaylistManager.broadcast.PLAYLIST_SAVED".
 */
public class Audio532108_PlaylistManager extends IntentService {
  /**
   * ACTION_CANCEL is acted on in onStartCommand before queuing; when it later reaches
   * onHandleIntent it does nothing.
   */
  private static final String ACTION_LOAD = "com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.action.CANCEL";

  /**
   * These names are appended to getActionPrefix() + "broadcast.". NOT_LOADED covers a load that
   * ended stale, not found or failed without being cancelled.
   */
  private static final String BROADCAST_LOAD = "PLAYLIST_LOADED";
  private static final String BROADCAST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_EXPAND = "PLAYLIST_EXPANDED";
  private static final String BROADCAST_SAVE = "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "ERROR";

  private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME";
  /**
   * A value of 0 or less turns off the age check in loadPlaylist; if the extra is absent,
   * onHandleIntent uses one day.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app972790.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * The status is stored under PREF_STATUS as the enum constant's name and parsed back with
   * valueOf in getStatus.
   */
  private static final String PREF_NAME = "com.mivorio.dev546104.app972790.Audio532108.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Static, so the getters and every service instance see the same playlist; it is replaced only
   * after a successful load or expand, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy on the main thread read these while the worker
   * thread assigns them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the last status written, used for the EXTRA_STATUS value of broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Nothing here resets this to false, so after a cancel every later load or expand in this
   * instance is reported as cancelled.
   */
  private volatile boolean cancelled;
  
  private LocalBroadcastManager broadcastManager;
  
  public Audio532108_PlaylistManager() {
    super("Audio532108_PlaylistManager");
  }

  /**
   * Max age 0 means a file of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio532108_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Returns the loaded playlist, or null when it is stale, missing, failed or cancelled. Example:
   * maxAge 86400000 with a timestamp two days old gives age 172800000, which exceeds maxAge, so
   * the status becomes STALE. A timestamp in the future gives a negative age and is also STALE
   * when maxAge is positive.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
      try {
        // Taken before load, so the time spent loading is not added to the age.
        long now = System.currentTimeMillis();
        // A FileNotFoundException from here becomes NOT_FOUND; any other IOException becomes
        // ERROR_LOADING.
        loader.load(this, filename);
        // On cancel no status is set here and LOADING stays. The caller checks cancellation
        // afterwards.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before the caller's cancellation check and
            // before currentPlaylist is replaced.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
        } else if (loader.hasFailed()) {
          errorStatus = PlaylistStatus.ERROR_LOADING;
        }
      } catch (FileNotFoundException e) {
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      
      // UNKNOWN acts as "no error recorded"; the success and stale paths have already written
      // their own status.
      if (errorStatus != PlaylistStatus.UNKNOWN) {
        setStatus(errorStatus);
      }
    }
    
    return playlist;
  }

  /**
   * Reads the persisted status, so any component can query it; returns UNKNOWN when nothing has
   * been stored. valueOf throws IllegalArgumentException if the stored text is not a constant
   * name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context
        .MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(statusName);    
      }
    }
    
    return result;
  }

  public static String getActionPrefix() {
    return "com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Null or empty input is reported as ERROR_SAVING with an error broadcast. Otherwise the
   * playlist is wrapped in a new loader that is kept in the field, so onDestroy sees it while the
   * status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    
    try {
      // If this throws IOException, control falls through to the ERROR_SAVING path below.
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      
      // Save complete - notify anyone who's listening with a broadcast Intent
      Intent receiver = new Intent();
      receiver.setAction(getActionPrefix() + "broadcast" + '.' + BROADCAST_SAVE);
      receiver.addCategory(Intent.CATEGORY_DEFAULT);
      receiver.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(receiver);
      
      return;
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    
    SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(PREF_STATUS, newStatus.name());
        // commit writes synchronously, so a getStatus call made after setStatus returns sees the
        // new value.
        edit.commit();
      }
    }
  }

  /**
   * Runs on the main thread even while onHandleIntent is busy, which is what lets a cancel reach a
   * load or expand in progress. The cancel intent is still passed to super and queued.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        
        // Stop any load or expand immediately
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
  
  /**
   * The status name lets receivers tell apart the causes that share this single ERROR action.
   */
  private void broadcastError(String filename, String playlistId) {
    // There was an error - notify anyone who's listening with a broadcast Intent
    Intent receiver = new Intent();
    receiver.setAction(getActionPrefix() + "broadcast" + '.' + BROADCAST_ERROR);
    receiver.addCategory(Intent.CATEGORY_DEFAULT);
    receiver.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      receiver.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      receiver.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    
    broadcastManager.sendBroadcast(receiver);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * These read the persisted status rather than the field, so they work from contexts other than
   * the service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING; 
  }
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is not flagged as cancelled; a running or pending expander is
    // cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) {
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
    if (intent == null) {
      return;
    }
    
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // One day is the default only when the extra is missing; createLoadIntent always sets 0.
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Cancellation overrides whatever status loadPlaylist set, including FRESH, and the playlist
      // is dropped.
      if (cancelled || (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      // The broadcast's status name shows whether the file was STALE, NOT_FOUND or ERROR_LOADING.
      if (playlist == null) {
        // There was an error - notify anyone who's listening with a broadcast Intent
        Intent receiver = new Intent();
        receiver.setAction(getActionPrefix() + "broadcast" + '.' + BROADCAST_NOT_LOADED);
        receiver.addCategory(Intent.CATEGORY_DEFAULT);
        receiver.putExtra(EXTRA_STATUS, status.name());
        receiver.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(receiver);
        return;
      }
      
      if (playlist != null) {
        // Load complete - notify anyone who's listening with a broadcast Intent
        Intent receiver = new Intent();
        receiver.setAction(getActionPrefix() + "broadcast" + '.' + BROADCAST_LOAD);
        receiver.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced only after the cancellation check has passed.
        currentPlaylist = playlist;
        receiver.putExtra(EXTRA_FILENAME, filename);
        receiver.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
        broadcastManager.sendBroadcast(receiver);
      }
      
      return;
    }

    if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      // Expanding works on the current playlist, so a load, expand or setCurrentPlaylist call must
      // have come first.
      final Playlist oldPlaylist = getCurrentPlaylist();
      
      if (oldPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      
      final String playlistId = oldPlaylist.id;
      // A missing extra gives id 0, which is then passed to getStringArray as it is.
      final int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename turns saving off; a null filename does not, and savePlaylist then
      // reports ERROR_SAVING.
      final boolean saveAfterExpanding = ("".equals(filename)) ? 
          false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, oldPlaylist.id);
        return;
      } else if (oldPlaylist != null) {
        // Expand the playlist
        final Resources r = getResources();
        if (r != null) {
          // The expanded playlist keeps the old id, title, path and modes; only the tracks come from the resource arrays.
          expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
          if (expander != null) {
            final String[] files = r.getStringArray(resFiles);
            final String[] titles = r.getStringArray(resTitles);
            final String[] descriptions = r.getStringArray(resDescriptions);
            final String[] trackTypes = r.getStringArray(resTrackTypes);
            expander.path = oldPlaylist.path;
            expander.expandMode = oldPlaylist.expandMode;
            expander.shuffleMode = oldPlaylist.shuffleMode;
            expander.repeatMode = oldPlaylist.repeatMode;
            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      
      // expand may have been cut short by a cancel from onStartCommand, so this check comes before
      // the result is used.
      if (expander != null) {
        if (expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
      }
      
      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told before the broadcast and before currentPlaylist is replaced.
        AudioService.onPlaylistExpanded(playlist);
        // Broadcast the new playlist
        if (playlist != null) {
          // Expand complete - notify anyone who's listening with a broadcast Intent
          Intent receiver = new Intent();
          receiver.setAction(getActionPrefix() + "broadcast" + '.' + BROADCAST_EXPAND);
          receiver.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          receiver.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          
          broadcastManager.sendBroadcast(receiver);
        }
        
        // The save runs inline on the same worker thread, so the status moves from EXPANDED to
        // SAVING and then to SAVED or ERROR_SAVING, and a second broadcast follows the expand
        // broadcast.
        if (saveAfterExpanding) {
          savePlaylist(playlist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      
      return;
    }

    if (ACTION_SAVE.equals(action)) {
      // savePlaylist sets SAVING again on valid input, or ERROR_SAVING at once when the playlist
      // or filename is missing.
      setStatus(PlaylistStatus.SAVING);
      final Playlist playlist = currentPlaylist;
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      
      savePlaylist(playlist, filename);
      return;
    }

    // The cancel was already applied in onStartCommand, so nothing remains to do on the worker
    // thread.
    if (ACTION_CANCEL.equals(action)) {
      return;
    }
  }
}
