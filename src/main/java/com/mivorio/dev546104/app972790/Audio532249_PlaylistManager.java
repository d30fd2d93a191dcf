/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a named file through a
 * Playlist.PlaylistLoader, rejects it as STALE when it is too old, and keeps the result in the
 * static currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus four string-array
 * resources and can then save it, while SAVE writes currentPlaylist to a file. Each step records
 * its PlaylistStatus both in a field and in shared preferences, so the static getStatus helpers
 * can answer from other components without a service instance. A CANCEL intent is handled at once
 * in onStartCommand on the main thread, and it flags the active loader or expander, which the
 * worker checks before it broadcasts.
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

public class Audio532249_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * loader and expander are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; the broadcast helpers copy its name into the
	 * STATUS extra, so it must be set before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives each service instance; successful LOAD and EXPAND replace it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio532249_PlaylistManager()
	{
		super("Audio532249_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev546104.app972790.Audio532249.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled when the service is destroyed; a load or expand that
		// is still pending or running is.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// CANCEL is checked here because onStartCommand runs on the main thread, while
			// onHandleIntent takes queued intents one at a time; if CANCEL waited in the queue,
			// the current job would finish first.
			if ("com.mivorio.dev546104.app972790.Audio532249.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued, but onHandleIntent has no branch for its action, so
		// it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev546104.app972790.Audio532249.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the maximum age is one day. createLoadIntent passes 0,
				// which turns the age check off.
				final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					// load the named playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// The load counts as cancelled if the CANCEL flag is set, or if the loader or
					// an expander left over from an earlier EXPAND reports cancelled; any of these
					// overrides the load result.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						// Send a broadcast with either the finished playlist or an error
						if (playlist != null)
						{
							broadcastPlaylist(playlist, filename);
						}
						else
						{
							// The broadcast carries whatever status loadPlaylist left behind:
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistLoadFailed(filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename skips loading; with null, broadcastError omits the
					// filename extra, and with an empty string it includes it.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev546104.app972790.Audio532249.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// expand the last loaded playlist
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent; getStringArray
					// throws Resources.NotFoundException for an id that has no string array.
					final int filesResId = intent.getIntExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set and a filename that is not empty; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false));
					Playlist expandedPlaylist = null;
					// A cancel that arrives before expansion starts returns without building
					// anything; a later cancel is seen through expander.isCancelled().
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// The expander takes the source playlist's id, title, path, and
								// expand, shuffle and repeat modes, then builds a new Playlist
								// from the four arrays.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(typesResId);
									expander.path = playlist.path;
									expander.expandMode = playlist.expandMode;
									expander.shuffleMode = playlist.shuffleMode;
									expander.repeatMode = playlist.repeatMode;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// expander is null here only if getResources returned null; expandedPlaylist
					// then stays null and the branch reports ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled())
					{
						if (expandedPlaylist != null)
						{
							// EXPANDED is stored before AudioService and receivers are told, so a
							// receiver that calls getStatus sees it; a save that follows changes
							// it to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastExpandedPlaylist(expandedPlaylist);

							// now save the expanded playlist (if requested)
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev546104.app972790.Audio532249.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME");
				// currentPlaylist may be null here, and savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * These helpers read the persisted status, not the field, so any ContextWrapper in the app can
	 * query it without holding the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus currentStatus = getStatus(wrapper);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus currentStatus = getStatus(wrapper);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus currentStatus = getStatus(wrapper);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev546104.app972790.Audio532249.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// The contains check guards the default; a stored name that is not a PlaylistStatus
			// constant makes valueOf throw IllegalArgumentException.
			currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void broadcastPlaylist(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			final Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev546104.app972790.Audio532249.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
			// the new playlist.
			currentPlaylist = playlist;

			broadcast.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
			broadcast.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistLoadFailed(String filename)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev546104.app972790.Audio532249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS", status.name());
		broadcast.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastExpandedPlaylist(Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev546104.app972790.Audio532249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// Same ordering as broadcastPlaylist: the expanded playlist becomes current before
			// receivers hear of it.
			currentPlaylist = playlist;

			broadcast.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * The filename and playlist id extras are added only when not null, and receivers tell the
	 * failed step from the STATUS extra.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev546104.app972790.Audio532249.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			broadcast.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			broadcast.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The save runs through a loader built around the playlist and replaces the loader
			// field, so a CANCEL during the save marks this loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// fire a broadcast that signifies the updated content
				final Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev546104.app972790.Audio532249.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here skips the ERROR_SAVING report below, which every other path
				// reaches: bad arguments or an IOException.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		// A new loader replaces the field on each load, so the cancel checks after loading see
		// only this load's state.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before the load, so the time spent reading does not count
				// toward the age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load leaves the status at LOADING and returns null.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with the one-day default of 86,400,000 ms, a file stamped
					// 90,000,000 ms before the load is STALE; a stamp in the future gives a
					// negative age and is STALE too.
					final long ageMillis = currentTimeMillis - loader.timestamp;

					if (maxAgeMilliseconds > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					// FRESH is set after the Playlist is built and before AudioService hears of
					// it; the caller then broadcasts the playlist and sets currentPlaylist.
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev546104.app972790.Audio532249.PlaylistManager.action.LOAD", null, context, Audio532249_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app972790.Audio532249.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before the caller's next
				// broadcast and before any getStatus call that follows.
				prefsEditor.commit();
			}
		}
	}
}
