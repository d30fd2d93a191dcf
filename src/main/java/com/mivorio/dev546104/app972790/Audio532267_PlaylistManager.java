/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file, rejects it when
 * older than a maximum age, and makes it the static current playlist. An expand builds a full
 * playlist from four string-array resources on top of the current one and can then save it, while
 * a save writes the current playlist to a file. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so the static query helpers can read progress from
 * other components. Cancel intents are caught in onStartCommand on the main thread, which sets
 * flags the worker checks once loading or expanding returns.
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

public class Audio532267_PlaylistManager extends IntentService {
  /**
   * The trailing dot lets the ACTION_ and BROADCAST_ constants append their suffixes directly,
   * giving names such as the prefix followed by "action.LOAD".
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev546104.app972790.Audio532267.PlaylistManager.";
  }
  
  /**
   * Static, so the playlist set by a load or expand outlives this service instance and is what
   * later EXPAND and SAVE requests, and getCurrentPlaylist callers, work on.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * writes these on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The same field holds the loader used for reading and the one created in savePlaylist for
   * writing, which is why onDestroy looks at status before cancelling it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;

  public Audio532267_PlaylistManager() {
    super("Audio532267_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }
  
  /**
   * These helpers read the status persisted in shared preferences rather than the instance field,
   * so they work without a reference to a running service.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus readStatus = getStatus(context);
    return (readStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus readStatus = getStatus(context);
    return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus readStatus = getStatus(context);
    return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While saving, loader is the writer made by savePlaylist, so it is left alone to let the save
    // finish; only a load in progress is marked cancelled.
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
      // Max age defaults to one day when the extra is missing; createLoadIntent always sends
      // NEVER_STALE (0), which turns the age check off.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fn = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
        if (fn != null && !"".equals(fn)) {
          Playlist loaded = loadPlaylist(fn, maxAge);
          // A cancel can arrive while loadPlaylist is blocked; the flags set by onStartCommand are
          // checked only after it returns, and a cancelled loader leaves status at LOADING and
          // returns null, so this branch turns that into CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fn, null);
            return;                
          } else {
            if (loaded != null) {
              handleActionLoad(loaded, fn);            
            } else {
              // failed to load
              Intent failIntent = new Intent();
              failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              failIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
              failIntent.putExtra(EXTRA_STATUS, status.name());
              failIntent.putExtra(EXTRA_FILENAME, fn);
              broadcaster.sendBroadcast(failIntent);
            }
          }
        } else {
          // Reached for a null or empty filename; the error broadcast then carries no filename
          // extra.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fn, null);
          return;
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist unexpanded = getCurrentPlaylist();
        Playlist expanded = null;
        String currentPlaylistId = null;
        if (unexpanded != null) {
          currentPlaylistId = unexpanded.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String saveAs = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables the follow-up save, but a null one does not, and
          // savePlaylist then reports ERROR_SAVING for it.
          boolean thenSave = "".equals(saveAs) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpanded.id);
            return;
          } else if (unexpanded != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
              if (expander != null) {
                // Each resource id extra defaults to 0, so callers must supply all four ids;
                // getStringArray throws Resources.NotFoundException for an id with no matching
                // array.
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descrs = res.getStringArray(descrsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // Path and the expand, shuffle and repeat modes are carried over so the built
                // playlist keeps the settings of the unexpanded one.
                expander.path = unexpanded.path;
                expander.expandMode = unexpanded.expandMode;
                expander.shuffleMode = unexpanded.shuffleMode;
                expander.repeatMode = unexpanded.repeatMode;
                expanded = expander.expand(files, titles, descrs, trackTypes).build();
              } else {
                // failed to create a PlaylistExpander
                expanded = null;
              }
            } else {
              // resources not available
              expanded = null;
            }
          } else {
            // there is no Playlist open
            expanded = null;
          }
          
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
            return;                
          } else {
            if (expanded != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is told first, then listeners get BROADCAST_PLAYLIST_EXPANDED, and
              // only after that is the expanded playlist saved, if requested.
              AudioService.onPlaylistExpanded(expanded);
              
              if (expanded != null) {
                handleActionExpand(expanded);            
              }
              if (thenSave) {
                savePlaylist(expanded, saveAs);
              }
            } else {
              // failed to expand
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, currentPlaylistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
      } else if (ACTION_SAVE.equals(action)) {
        // SAVE always uses the current playlist; with none set, or no filename, savePlaylist ends
        // in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String fn = intent.getStringExtra(EXTRA_FILENAME);
        Playlist pl = getCurrentPlaylist();
        savePlaylist(pl, fn);
      } else if (ACTION_CANCEL.equals(action)) {
        //do nothing here, this is handled in onStartCommand()
      }
    }
  }

  // cancel requests are handled here, so they take effect while onHandleIntent() is still busy
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Calling super below still queues the cancel intent, which onHandleIntent ignores; stopSelf
      // then leads to onDestroy, which cancels any loader or expander that is still pending or
      // running.
      if (ACTION_CANCEL.equals(action)) {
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

  // read status, if known, from shared preferences
  static PlaylistStatus getStatus(ContextWrapper context) {
    // With no stored value, or no preferences, the result stays UNKNOWN; stored strings come only
    // from setStatus via name(), so valueOf gets a valid constant name.
    PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPref = context.getSharedPreferences(getClassPrefix(),
            Context.MODE_PRIVATE);
    if (sharedPref != null) {
      if (sharedPref.contains(PM_PREF_STATUS)) {
        readStatus = PlaylistStatus.valueOf(sharedPref.getString(PM_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return readStatus;
  }
  
  private void setStatus(PlaylistStatus stat) {
    // The field is set before the write so that broadcasts built right after this call carry the
    // new status even if the preferences write fails.
    status = stat;
    // store status in shared preferences, so it can be read by getStatus()
    SharedPreferences sharedPref = getSharedPreferences(getClassPrefix(),
        Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString(PM_PREF_STATUS, status.name());
        // commit writes synchronously, so a getStatus call right after this sees the new value.
        editor.commit();
      
      }
    }
  }

  /**
   * Status name always goes in; filename and playlist id are added only when known, so receivers
   * must allow for either extra being missing.
   */
  private void broadcastError(String filename, String currentPlaylistId) {
    Intent failIntent = new Intent();
    failIntent.setAction(BROADCAST_ERROR);
    failIntent.addCategory(Intent.CATEGORY_DEFAULT);
    failIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      failIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (currentPlaylistId != null) {
      failIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
    }
    broadcaster.sendBroadcast(failIntent);
  }

  private static String getClassPrefix() {
    // Drops the trailing dot from the action prefix to form the shared preferences file name used
    // by getStatus and setStatus.
    return getActionPrefix().substring(0, getActionPrefix().length()-1);
  }

  private Playlist loadPlaylist(String filename, long maxAge) {
    loader = new Playlist.PlaylistLoader();
    Playlist loaded = null;
    if (loader != null) {
      try {
        // Time is read before loading, so the age is measured from when the request began.
        long timenow = System.currentTimeMillis();
        loader.load(this, filename);
        if (! loader.isCancelled() && ! loader.hasFailed()) {
          // Example with the one-day default of 86,400,000 ms: a file stamped 25 hours ago gives
          // timegone 90,000,000, which exceeds maxAge, so the result is STALE and null.
          long timegone = timenow - loader.timestamp;
          if (maxAge > 0 && (timegone < 0 || timegone > maxAge)) {
            // too old, or saved with a clock set later than now
            setStatus(PlaylistStatus.STALE);
            loaded = null;
          } else {
            // AudioService hears about the loaded playlist here, before onHandleIntent broadcasts
            // BROADCAST_PLAYLIST_LOADED.
            loaded = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loaded);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // A missing file is reported as NOT_FOUND rather than a generic load error, and
        // onHandleIntent passes that status on in BROADCAST_PLAYLIST_NOT_LOADED.
        setStatus(PlaylistStatus.NOT_FOUND);
        loaded = null;
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        loaded = null;
      }
    }
    return loaded;
  }

  private void savePlaylist(Playlist pl, String filename) {
    if (pl != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // A new loader wrapping the playlist does the writing, replacing any loader left over from
      // an earlier load.
      loader = new Playlist.PlaylistLoader(pl);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saveIntent);
        // Success returns here so that the error handling below runs only for bad input or an
        // IOException.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // nothing to save, no filename, or saving failed
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  
  public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

  /**
   * Extra keys are private, so outside code builds requests through helpers such as
   * createLoadIntent.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app972790.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String PM_PREF_STATUS = "STATUS";
  
  /**
   * A max age of 0 disables the staleness check in loadPlaylist, because that check only runs when
   * maxAge is greater than 0.
   */
  public static final long NEVER_STALE = 0L;
  private  static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

  static Intent createLoadIntent(Context context, String filename) {
    // Explicit intent aimed at this service; start it with startService so it reaches
    // onHandleIntent.
    Intent i = new Intent(ACTION_LOAD, null, context, Audio532267_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, NEVER_STALE);
    return i;
  }

  private void handleActionLoad(Playlist pl, String filename) {
    if (pl != null) {
      Intent loadIntent = new Intent();
      loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Keeping the successful result as the current playlist is what lets later EXPAND and SAVE
      // requests act on it.
      currentPlaylist = pl;          // keep a copy
      loadIntent.putExtra(EXTRA_FILENAME, filename);
      loadIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
      broadcaster.sendBroadcast(loadIntent);
    }
  }

  private void handleActionExpand(Playlist pl) {
    if (pl != null) {
      Intent expandIntent = new Intent();
      expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The expanded playlist replaces the unexpanded one as current, so a later SAVE writes the
      // expanded version.
      currentPlaylist = pl;         // keep a copy
      expandIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
      broadcaster.sendBroadcast(expandIntent);
    }
  }

}
