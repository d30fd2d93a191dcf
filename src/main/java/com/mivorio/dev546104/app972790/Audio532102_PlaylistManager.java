/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. Each job records its progress as a PlaylistStatus in private
 * SharedPreferences, so the static is/get helpers can check it from any component, and each job
 * reports its outcome through local broadcasts. The static latestPlaylist links the jobs: LOAD and
 * a successful EXPAND replace it, and EXPAND and SAVE read it, so EXPAND needs a prior LOAD or
 * setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, where it flags the
 * running loader or expander.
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

public class Audio532102_PlaylistManager extends IntentService {
    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 turns off the staleness
     * test in loadPlaylist, because that test runs only when maxAgeMillis > 0, so any readable
     * file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
	    Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio532102_PlaylistManager.class);
	    serviceIntent.putExtra(EXTRA_FILENAME, playlistFilename);
	    serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }
    
    /**
     * The ACTION_ and BROADCAST_ strings all begin with the value that getActionPrefix returns.
     * The EXTRA_ keys use a shorter prefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.action.LOAD"; 
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.action.SAVE"; 
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.action.EXPAND"; 
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.action.CANCEL"; 
    
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME"; 
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.FILES_RES_ID"; 
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.TITLES_RES_ID"; 
    private static final String EXTRA_TYPES_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app972790.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

    public static final String EXTRA_STATUS = "com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS"; 
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String PREFS_NAME = "com.mivorio.dev546104.app972790.Audio532102.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.broadcast.ERROR";

    /**
     * These three fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the status most recently passed to writeStatus. broadcastError and the
     * not-loaded broadcast put this copy into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * This field is static, so it outlives a service instance. EXPAND and SAVE act on whatever
     * LOAD or setCurrentPlaylist stored last.
     */
    private static Playlist latestPlaylist;

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. In the cancelled case no status is written, so LOADING stays stored.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
    	Playlist playlist = null;

    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		PlaylistStatus errorStatus;
    		try {
    			// The load start time is taken before reading, so the age is measured against the
    			// moment the load began.
    			long loadStart = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (! (loader != null && (loader.isCancelled() || loader.hasFailed()))) {
                    // An age below zero means the file's timestamp is later than the load start,
                    // and it is treated as stale too. For example, with maxAgeMillis = 86400000
                    // (one day), an age of 90000000 gives STALE, and 3600000 gives FRESH.
                    long age = loadStart - loader.timestamp;
    				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        writeStatus(PlaylistStatus.STALE);
    					return null;
    				} else {
    					playlist = loader.createPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
    					// AudioService is told about the playlist before onHandleIntent stores it
    					// in latestPlaylist and sends the broadcast.
    					AudioService.onPlaylistLoaded(playlist);
    					return playlist;
    				}
    			}
    			if (loader.hasFailed()) {
    				writeStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			return playlist;
    		} catch (FileNotFoundException e) {
    			errorStatus = PlaylistStatus.NOT_FOUND;
    		} catch (IOException e) {
                e.printStackTrace();
    			errorStatus = PlaylistStatus.ERROR_LOADING;
    		}
            // A file-not-found error is reported as NOT_FOUND, and any other IOException as
            // ERROR_LOADING.
            writeStatus(errorStatus);
    	}
    	return playlist;
    }
    
	/**
	 * Reads the persisted status, so it works without a running service instance. Values written
	 * by writeStatus are enum names, so valueOf maps them back. If the key is absent, the result
	 * is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper w) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = w.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}

	/**
	 * Returns the prefix shared by the action and broadcast strings, so receivers can match the
	 * actions by prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist playlist) {
        latestPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save entirely. That case, like an
     * IOException, ends as ERROR_SAVING with an error broadcast, and in both the filename goes
     * into the broadcast only when it is not null.
     */
    private void savePlaylist(Playlist playlistToSave, String playlistFilename) {
		boolean saved = false;
		if (playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename)) {
            writeStatus(PlaylistStatus.SAVING);

    		// Replacing loader here means onDestroy and a CANCEL act on this save loader rather
    		// than on an earlier load.
    		loader = new Playlist.PlaylistLoader(playlistToSave);
    		if (loader != null) {
        		try {
					loader.save(this, playlistFilename);
                    writeStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
                    e.printStackTrace();
					saved = false;
				}
    		}
		}
		if (! saved) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
		}
    }

    /**
     * The field is set first so that broadcastError reports the new status. commit() writes
     * synchronously, so getStatus sees the value as soon as this returns.
     */
    private void writeStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	static Playlist getCurrentPlaylist() {
		return latestPlaylist;
	}

	static boolean isExpanding(ContextWrapper w) {
		return (getStatus(w) == PlaylistStatus.EXPANDING);
	}

	/**
	 * The UI can use this check to tell whether a LOAD or EXPAND is still in progress. It depends
	 * on the status that onHandleIntent writes as each job starts.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper w) {
    	PlaylistStatus status = getStatus(w);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper w) {
    	PlaylistStatus status = getStatus(w);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    public Audio532102_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio532102_PlaylistManager");
	}

	@Override
	public void onCreate() {
	    super.onCreate();
        // Every broadcast from this service goes through this LocalBroadcastManager, so it reaches
        // only receivers registered in the same app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so a teardown during SAVING does
		// not mark the save loader cancelled.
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
		    String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
	            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day is used only when the extra is absent. createLoadIntent
				// always passes 0.
				long maxCacheAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (playlistFilename == null || "".equals(playlistFilename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFilename, maxCacheAgeMillis);
					// Cancellation is checked before the playlist result. A cancelled load returns
					// null without writing a status, so this is where it gets CANCELLED_LOADING
					// instead of being treated as not loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
					} else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers that call getCurrentPlaylist get
                            // this playlist.
                            latestPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
				// The static field is copied once so the whole expansion uses one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist basicPlaylist = latestPlaylist;
				if (basicPlaylist == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				} else {
				String basicPlaylistId = basicPlaylist.id;
				// A missing resource-id extra defaults to 0. That is not a valid resource id, so
				// getStringArray below would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename still reads the flag, and
				// savePlaylist then ends in ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(playlistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				if (cancelled) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basicPlaylist.id);
                    return;
				} else if (basicPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						// The expander starts from the basic playlist's id, title, path and modes.
						// It then fills in tracks from four parallel resource arrays: files,
						// titles, descriptions and types.
						expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.title);
						if (expander != null) {
                            expander.path = basicPlaylist.path;
                            expander.expandMode = basicPlaylist.expandMode;
                            expander.shuffleMode = basicPlaylist.shuffleMode;
                            expander.repeatMode = basicPlaylist.repeatMode;
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] types = r.getStringArray(typesResId);
							expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
						}
					}		        
				}
				// A CANCEL that arrives during expand() is seen here afterwards, and it wins over
				// a result that has already been built.
				if (expander != null && expander.isCancelled()) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basicPlaylistId);
				} else if (expandedPlaylist != null) {
                    writeStatus(PlaylistStatus.EXPANDED);
			        AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the basic one before the broadcast. A
						// later SAVE, or the save just below, therefore writes the expanded
						// version.
						latestPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so the stored status moves from
					// EXPANDED through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, playlistFilename);
					}
				} else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basicPlaylistId);
                }
				}
		    } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again for valid input. Writing it here as well means
                // an immediate failure still passes through SAVING before ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                savePlaylist(latestPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// cancelling is handled in onStartCommand
		    }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
	            // Stopping the service leads to onDestroy, which also cancels a loader or expander
	            // that is still pending or running, except a loader during SAVING.
	            stopSelf();
	        } 
		}
		// Every intent, CANCEL included, is still handed to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
