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

/* A background service that loads, expands and saves playlists, and reports the results
 * with local broadcasts.
 */
public class Audio532114_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the IntentService worker thread. setStatus also commits every change to shared
	 * preferences so the static helpers can read it without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance. EXPAND works on whatever a previous LOAD or
	 * setCurrentPlaylist stored here, and a successful expand replaces it.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager; // Helper to send local broadcasts to other components of the app
	/**
	 * Written on the worker thread and read on the main thread to cancel, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader; // A helper to read and write playlist files
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand. LOAD and EXPAND check it after their work.
	 */
	private volatile boolean cancelled;

	// Create an intent that can be used to load a playlist from the service
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent("com.mivorio.dev546104.app972790.Audio532114.PlaylistManager.action.LOAD", null,
				context, Audio532114_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the expiry check in loadPlaylist. An intent without this extra
		// falls back to 86400000 ms (24 hours).
		intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the read succeeded, was not cancelled and is fresh, otherwise
	 * null. If the loader was cancelled, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis)
	{
		// Use a PlaylistLoader object to load the Playlist object
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Determine if this file has expired or not.
					// (if maxAgeMillis is zero or less then we don't check expiration date)
					final long age = now - loader.timestamp;
					// A negative age (timestamp in the future) counts as expired unless the check
					// is off. Example: a max age of 86400000 and a file written 25 hours ago gives
					// an age of 90000000, so STALE.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis)
					{
						// Create a Playlist object using the file's data
						p = loader.createPlaylist(this);

						// The file hasn't expired.
						setStatus(PlaylistStatus.FRESH);

						// Pass the playlist to the AudioService
						AudioService.onPlaylistLoaded(p);
					}
					else
					{
						// The file has expired. Do not return a Playlist object.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	public Audio532114_PlaylistManager()
	{
		super("Audio532114_PlaylistManager");
	}

	/**
	 * Reads the persisted status, not the field, so callers without a service reference can query
	 * it. Gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev546104.app972790.Audio532114.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String getActionPrefix()
	{
		// Same string as the preferences file name used for the status, followed by a dot.
		return "com.mivorio.dev546104.app972790.Audio532114.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) { loadedPlaylist = p; }

	// Save the current playlist to a file
	private void savePlaylist(Playlist p, String filename)
	{
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// attempting a write.
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Use a PlaylistLoader object to save the Playlist object
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Send a local broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev546104.app972790.Audio532114.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);

				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app972790.Audio532114.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status, so callers set the error status first. A null
	 * filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev546104.app972790.Audio532114.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * These helpers go through getStatus, so they reflect the last persisted status of any
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get a reference to the local broadcast manager, which we can use to send broadcasts
		// to components of this app
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Any other pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			// A file operation is still in progress. We have to cancel it
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// CANCEL has to be handled here because onHandleIntent only sees it after the current
			// intent has finished. The intent still goes to super and is queued, reaching the
			// empty CANCEL branch later.
			if ("com.mivorio.dev546104.app972790.Audio532114.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev546104.app972790.Audio532114.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliSecs = intent.getLongExtra(
						"com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					// We didn't receive a filename to read from. Broadcast an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Try to read from the file specified
				final Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
				// Checked even when a playlist came back, so a cancel that arrives during the read
				// wins over the result.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
				{
					// The operation was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (p != null)
				{
					// Successful reading of the file. Return the data.
					if (p != null)
					{
						// Send a local broadcast to any receivers
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev546104.app972790.Audio532114.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						loadedPlaylist = p;
						broadcastIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID", p.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// No playlist was loaded (not found, stale or error). Broadcast that
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev546104.app972790.Audio532114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
					broadcastIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if ("com.mivorio.dev546104.app972790.Audio532114.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Get a reference to the original (unexpanded) Playlist object.
				// We assume that the Playlist has been loaded already by a load action
				final Playlist original = loadedPlaylist;

				// Disregard if there is no loaded playlist (error)
				if (original == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept so that later error broadcasts can report the playlist id.
				final String playlistId = original.id;

				// Get references to the resources we will use in the expanded Playlist
				final int filesRes = intent.getIntExtra(
						"com.mivorio.dev546104.app972790.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesRes = intent.getIntExtra(
						"com.mivorio.dev546104.app972790.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsRes = intent.getIntExtra(
						"com.mivorio.dev546104.app972790.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesRes = intent.getIntExtra(
						"com.mivorio.dev546104.app972790.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(
						"com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a non-empty filename. A null filename passes this test
				// and is then rejected by savePlaylist.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(
								"com.mivorio.dev546104.app972790.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Expand the playlist
				Playlist expanded = null;
				if (cancelled)
				{
					// The operation was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				}
				else if (original != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(original.id, original.title);
						if (expander != null)
						{
							final String[] files = res.getStringArray(filesRes);
							final String[] titles = res.getStringArray(titlesRes);
							final String[] descriptions = res.getStringArray(descriptionsRes);
							final String[] trackTypes = res.getStringArray(trackTypesRes);

							// Carry over the details of the original playlist
							expander.path = original.path;
							expander.expandMode = original.expandMode;
							expander.shuffleMode = original.shuffleMode;
							expander.repeatMode = original.repeatMode;

							// Expand the playlist using the resource arrays
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during expansion overrides the result.
				if (expander != null && expander.isCancelled())
				{
					// The operation was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null)
				{
					// Expansion succeeded
					setStatus(PlaylistStatus.EXPANDED);

					// Pass the expanded playlist to the AudioService
					AudioService.onPlaylistExpanded(expanded);

					// Return the playlist
					if (expanded != null)
					{
						// Send a local broadcast to any receivers
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev546104.app972790.Audio532114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers read the expanded playlist.
						loadedPlaylist = expanded;
						broadcastIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID",
								expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Save the expanded playlist to a file if desired.
					if (saveAfterExpanding)
					{
						// Runs after the EXPANDED broadcast. The save reports its own
						// PLAYLIST_SAVED or error broadcast.
						savePlaylist(expanded, filename);
					}
				}
				else
				{
					// Error. Broadcast an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.mivorio.dev546104.app972790.Audio532114.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(
						"com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev546104.app972790.Audio532114.PlaylistManager.action.CANCEL".equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}
}
