/*
 * Keeps an in-memory map of audio cache items keyed by URL, tied to a named cache file, and
 * coordinates separate downloader, saver, loader and updater services through in-process local
 * broadcasts. Requests arrive through the bound controller methods or start intents. Downloads are
 * handed to FileDownloader, and its result broadcasts update item status, the pending-key set and
 * the active-download count. The service stays in the foreground while that count is above zero.
 * Every status change stamps lastChangedTime, and only a matching SAVED result stamps
 * lastSavedTime, which decides whether a save is due. Switching files saves the old map under its
 * name before the new one is loaded or taken from the static registry.
 */
package com.mivorio.dev546104.app972790;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
	/**
	 * Static, so it outlives each service instance and onDestroy leaves it intact. It is created
	 * lazily on the first registerCache call with a non-empty name, and maps cache file names to
	 * their in-memory maps.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * Set in onCreate. Every broadcast this class sends or receives goes through this in-process
	 * broadcaster, so all receivers must be registered on it.
	 */
	LocalBroadcastManager localBroadcaster;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Both start at 0, so nothing counts as unsaved until a change. Example: a status change at
	 * 1000 after a save at 900 gives 1000 > 900, so saveIfChanged writes the map.
	 */
	private long lastChangedTime, lastSavedTime;
	/**
	 * Empty until setCurrentFile or switchToFile runs. It is attached to each download request, so
	 * results can be matched back to the cache they were started for.
	 */
	private String currentFilename = "";
	/**
	 * Set by startSaver and cleared on the saver's SAVED, CANCELLED or ERROR result. Saver results
	 * for any other name are ignored, and a second save of the same name is refused while this one
	 * runs.
	 */
	private String savingFilename; // which file this service is currently
									// saving
	private String loadingFilename; // which file this service is currently
									// loading
	private String queuedFilename = ""; // file queued to load
										// after current save operation
										// finishes
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Updates the same notification id that startForeground uses, so progress updates replace the
	 * foreground notification instead of adding one.
	 */
	private NotificationManager notificationManager;
	/**
	 * Goes up once per download handed to the downloader and down on each counted result. When it
	 * reaches zero it is clamped to 0, the cache is saved if changed and the foreground
	 * notification is removed.
	 */
	private int activeDownloads;
	/**
	 * Keys whose downloads are in flight. The set is dropped to null whenever it empties, and
	 * isPending treats null as empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * When non-null, it receives each status change after the local STATUS_CHANGE broadcast has
	 * been sent.
	 */
	private AudioCacheController.StatusListener externalListener;

	@Override
	public IBinder onBind( Intent intent )
	{
		// Each bind gets a new ServiceBinder holding this service instance.
		return new ServiceBinder<AudioCacheService>( this );
	}

	/**
	 * A null or empty name is ignored. A null cache removes the name's entry; for example,
	 * registerCache("a", null) forgets "a". Otherwise the entry is added or replaced.
	 */
	public static void registerCache( String filename, AudioCacheMap cache )
	{
		if ( filename != null && filename.length() > 0 )
		{
			if ( cacheRegistry == null )
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			if ( cache != null )
				cacheRegistry.put( filename, cache );
			else
				cacheRegistry.remove( filename );
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCache( String filename )
	{
		AudioCacheMap cache = null;
		if ( filename != null && filename.length() > 0 && cacheRegistry != null )
			cache = cacheRegistry.get( filename );
		return cache;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance( this );
		notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

		// The channel must exist before startForeground or notify use NOTIFICATION_CHANNEL_ID on O
		// and later. Creating an existing channel again leaves it in place.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// O+ requires a notification channel, so create it now
			NotificationChannel chan = new NotificationChannel( NOTIFICATION_CHANNEL_ID, getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );
			// The download notification is hidden on the lock screen and shows no badge, light or
			// vibration, at low importance.
			chan.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			chan.setShowBadge( false );
			chan.enableLights( false );
			chan.enableVibration( false );
			notificationManager.createNotificationChannel( chan );
		}

		// Sets the static download directory for all maps to the app's external "audio" files
		// directory. getCachedFilePath resolves names against it.
		AudioCacheMap.directory = getExternalFilesDir( "audio" );
		// The field initializer has already built a map by now, so this only replaces a null map
		// or the shared DEFAULT instance.
		if ( cacheMap == null || cacheMap == AudioCacheMap.DEFAULT )
			cacheMap = new AudioCacheMap( deleteListener );
		// The map reports item status changes to statusListener, which marks the cache changed and
		// rebroadcasts them.
		cacheMap.statusListener = statusListener;
		
		// Each receiver is registered once. The null checks stop a repeated onCreate from
		// registering a second copy on the same broadcaster.
		if ( downloaderReceiver == null )
		{
			// These five downloader results are the only ones FileDownloaderReceiver handles.
			IntentFilter filter = new IntentFilter( "com.mivorio.dev546104.app972790.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.mivorio.dev546104.app972790.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.mivorio.dev546104.app972790.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.mivorio.dev546104.app972790.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev546104.app972790.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcaster.registerReceiver( downloaderReceiver, filter );
		}
		if ( saverReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev546104.app972790.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.mivorio.dev546104.app972790.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev546104.app972790.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcaster.registerReceiver( saverReceiver, filter );
			// Starting from "" makes the saver receiver's equals checks ignore results for saves
			// this instance never started.
			savingFilename = "";
		}
		if ( loaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev546104.app972790.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.mivorio.dev546104.app972790.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "com.mivorio.dev546104.app972790.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev546104.app972790.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcaster.registerReceiver( loaderReceiver, filter );
			// As with saving, loader results are acted on only when their name matches a load this
			// instance started.
			loadingFilename = "";
		}
		if ( updaterReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev546104.app972790.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "com.mivorio.dev546104.app972790.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev546104.app972790.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcaster.registerReceiver( updaterReceiver, filter );
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered and their in-progress names cleared, so no late result
		// reaches a destroyed service.
		if ( downloaderReceiver != null )
		{
			localBroadcaster.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		if ( saverReceiver != null )
		{
			localBroadcaster.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFilename = "";
		}
		if ( loaderReceiver != null )
		{
			localBroadcaster.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFilename = "";
		}
		if ( updaterReceiver != null )
		{
			localBroadcaster.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}
		// This runs after the saver receiver is gone, so this instance never sees its result.
		// startSaver still registers the map under currentFilename so the saver can find it by
		// name.
		saveIfChanged();
		if ( cacheMap != null )
		{
			// The map may stay referenced by the static registry, so detaching the listeners stops
			// it from calling into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		// No extra handling beyond the platform default.
		super.onLowMemory();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Each start intent must carry an action. START does nothing itself; downloadItem sends it
		// only so the service is started and not just bound.
		String action = intent.getAction();
		if ( action.equals( ACTION_START ) )
		{

		}
		else if ( action.equals( ACTION_SAVE_CACHE ) )
		{
			// A missing or empty name falls back to the current file. If both are empty,
			// startSaver ignores the request.
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			if ( ( filename == null || filename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0 )
				filename = currentFilename;
			// With ONLY_IF_CHANGED set, the save runs only when lastChangedTime is later than
			// lastSavedTime. Without it, the save always runs.
			boolean onlyIfChanged = intent.getBooleanExtra( EXTRA_ONLY_IF_CHANGED, false );
			if ( !onlyIfChanged || hasUnsavedChanges() )
				saveToCache( filename );
		}
		else if ( action.equals( ACTION_LOAD_CACHE ) )
		{
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			if ( ( filename == null || filename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0 )
				filename = currentFilename;
			// Same fallback to the current file; startLoader ignores an empty name or one already
			// loading.
			startLoader( filename );
		}
		else if ( action.equals( ACTION_SET_ITEM ) )
		{

		}
		else if ( action.equals( ACTION_DOWNLOAD ) )
		{
			// OVERWRITE and AUTOPLAY default to false when absent. The PendingIntent extra may be
			// null.
			String url = intent.getStringExtra( EXTRA_FROM_URI );
			boolean overwrite = intent.getBooleanExtra( "com.mivorio.dev546104.app972790.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra( "com.mivorio.dev546104.app972790.extra.AUTOPLAY", false );
			PendingIntent autoplayIntent = intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
			downloadItem( url, overwrite, autoplay, autoplayIntent );
		}
		else if ( action.equals( ACTION_DELETE ) )
		{
			String url = intent.getStringExtra( EXTRA_FROM_URI );
			deleteItem( url );
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it;
		// pending work is not resumed.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Handles the downloader's broadcasts. Each branch acts only on a non-empty key that belongs
	 * to the current cache, either by matching file name or because the current map holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			String cacheFilename = intent.getStringExtra( "com.mivorio.dev546104.app972790.extra.AUDIO_CACHE_FILENAME" );
			// Example: a download started while "a" was current, with "b" current now, gives
			// false. That result then counts only if its key is still pending or the current map
			// has it.
			boolean isCurrentCache = ( cacheFilename != null && cacheFilename.equals( currentFilename ) );
			// Cleared only for results that are neither from the current cache nor pending, so the
			// active count isn't lowered for downloads it never counted.
			boolean decrementDownloadCount = true;

			// The actions are tested in separate ifs, but an intent has one action, so at most one
			// branch runs.
			if ( "com.mivorio.dev546104.app972790.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
			{
				String url = intent.getStringExtra( EXTRA_FROM_URI );
				if ( url != null && url.length() > 0 && ( isCurrentCache || cacheMap.hasItem( url ) ) )
				{
					String filename = intent.getStringExtra( EXTRA_TO_PATH );
					// Adding the key to the pending set here also covers downloads reported by the
					// downloader that were not started through downloadItem.
					cacheMap.setStatus( url, CacheItem.Status.DOWNLOADING );
					addPendingDownload( url );
					broadcastDownloading( url, filename );
				}
			}
			if ( "com.mivorio.dev546104.app972790.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
			{
				String url = intent.getStringExtra( EXTRA_FROM_URI );
				if ( url != null && url.length() > 0 )
				{	
					if ( isCurrentCache || cacheMap.hasItem( url ) ) 
					{
						String filename = intent.getStringExtra( EXTRA_TO_PATH );
						// Marks the file as stored on disk first, then sets DOWNLOADED; the status
						// change also stamps lastChangedTime through statusListener.
						cacheMap.setPersisted( url, true );
						cacheMap.setStatus( url, CacheItem.Status.DOWNLOADED );
	
						boolean autoplay = intent.getBooleanExtra( "com.mivorio.dev546104.app972790.extra.AUTOPLAY", false );
						// Autoplay sends the caller's PendingIntent. If the intent has been
						// cancelled, it is skipped without affecting the rest of the handling.
						if ( autoplay )
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
							if ( autoplayIntent != null )
							{
								try
								{
									autoplayIntent.send();
								}
								catch ( PendingIntent.CanceledException e )
								{
								}
							}
						}
	
						if ( !isCurrentCache && !isPending( url ) )
							// don't decrement download count if the file is not in the current cache
							decrementDownloadCount = false;
						
						// The key leaves the pending set even when the count is not lowered, so
						// later requests for it are not treated as in flight.
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove( url );
							if ( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}
						broadcastDownloaded( url, filename );
						
						if ( decrementDownloadCount )
						{
							// decrement the download count
							activeDownloads--;
							// The clamp keeps the count from going negative if more results arrive
							// than downloads were counted. The save and stopForeground run once it
							// reaches zero.
							if ( activeDownloads <= 0 )
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground( true /* removeNotification */ );
							}
						}
					}
					// for downloads started from another cache file, have the updater mark them downloaded in that file
					if ( !isCurrentCache )
					{
						String filename = intent.getStringExtra( EXTRA_TO_PATH );
						// All three names must be non-empty, or nothing is sent to the updater. A
						// key also held by the current map has already been updated by the block
						// above.
						if ( cacheFilename != null && !cacheFilename.isEmpty() 
							&& url != null && !url.isEmpty() 
							&& filename != null && !filename.isEmpty() )
						{
							// All extras of the downloader broadcast are copied, the autoplay flag
							// and intent included. The cache name, key and path are then set under
							// the updater's own extra names.
							Intent i = new Intent( "com.mivorio.dev546104.app972790.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
							if ( intent != null )
								i.putExtras( intent.getExtras() );
							i.putExtra( "com.mivorio.dev546104.app972790.extra.AUDIO_CACHE_FILENAME", cacheFilename );
							i.putExtra( "com.mivorio.dev546104.app972790.extra.KEY", url );
							i.putExtra( "com.mivorio.dev546104.app972790.extra.PATH", filename );
							ContextCompat.startForegroundService( AudioCacheService.this, i );
						}
					}	
				}
			}

			// Progress results only refresh the notification; item status and counts are
			// unchanged.
			if ( "com.mivorio.dev546104.app972790.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{
				String url = intent.getStringExtra( EXTRA_FROM_URI );
				if ( url != null && url.length() > 0 && ( isCurrentCache || cacheMap.hasItem( url ) ) )
				{
					long progress = intent.getLongExtra( "com.mivorio.dev546104.app972790.extra.PROGRESS_BYTES", 0 );
					long size = intent.getLongExtra( "com.mivorio.dev546104.app972790.extra.TOTAL_BYTES", 0 );
					String name = "";
					String filename = intent.getStringExtra( EXTRA_TO_PATH );
					if ( filename != null )
					{
						// Shows only the last path segment, trying '/' first and then '\'.
						// Example: "/x/a/song.mp3" gives "song.mp3"; a name with neither separator
						// is shown whole.
						int slash = filename.lastIndexOf( '/' );
						if ( slash < 0 )
							slash = filename.lastIndexOf( '\\' );

						if ( slash >= 0 )
							name = filename.substring( slash + 1 );
						else
							name = filename;
					}
					// Byte counts are cast to int for setProgress. Reusing the shared builder and
					// the foreground id replaces the existing notification.
					Notification n = getNotificationBuilder().setContentText( name ).setProgress( (int) size, (int) progress, false ).build();
					notificationManager.notify( R.id.audio_download_notification, n );
				}
			}
			if ( "com.mivorio.dev546104.app972790.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				String url = intent.getStringExtra( EXTRA_FROM_URI );
				if ( url != null && url.length() > 0 && ( isCurrentCache || cacheMap.hasItem( url ) ) )
				{
					// The status is set before the count check, so even an uncounted cancel
					// updates the map.
					cacheMap.setStatus( url, CacheItem.Status.CANCELLED );
	
					if ( !isCurrentCache && !isPending( url ) )
						// don't decrement download count if the file is not in the current cache
						return;
					
					if ( pendingDownloads != null )
					{
						pendingDownloads.remove( url );
						if ( pendingDownloads.isEmpty() )
							pendingDownloads = null;
					}
					// The counted path removes the key from the pending set, lowers the count and,
					// at zero, saves and leaves the foreground, as for a download.
					activeDownloads--;
					if ( activeDownloads <= 0 )
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground( true /* removeNotification */ );
					}
				}
			}
			if ( "com.mivorio.dev546104.app972790.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				String url = intent.getStringExtra( EXTRA_FROM_URI );
				if ( url != null && url.length() > 0 && ( isCurrentCache || cacheMap.hasItem( url ) ) )
				{
					// ERROR status is set before the message is broadcast, so listeners see the
					// status change first.
					cacheMap.setStatus( url, CacheItem.Status.ERROR );
	
					String error = intent.getStringExtra( EXTRA_ERROR_MESSAGE );
					// A missing or empty message falls back to broadcastError, which sends an
					// empty message.
					if ( error != null && error.length() > 0 )
						broadcastErrorMessage( error );
					else
						broadcastError();
	
					if ( !isCurrentCache && !isPending( url ) )
						// don't decrement download count if the file is not in the current cache
						return;
					
					if ( pendingDownloads != null )
					{
						pendingDownloads.remove( url );
						if ( pendingDownloads.isEmpty() )
							pendingDownloads = null;
					}
					// Same counting rules as CANCELLED: a counted error lowers the count, and at
					// zero the cache is saved and the foreground dropped.
					activeDownloads--;
					if ( activeDownloads <= 0 )
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground( true /* removeNotification */ );
					}
				}
			}
		}
	}

	/**
	 * Handles the saver's results for the save in progress. Each result clears savingFilename and
	 * then starts a queued load, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.mivorio.dev546104.app972790.AudioCacheSaver.broadcast.SAVED".equals( action ) )
			{
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				if ( filename != null && filename.equals( savingFilename ) )
				{
					// Only a successful save stamps lastSavedTime. After a cancel or error the
					// changes still count as unsaved, and the next saveIfChanged tries again.
					lastSavedTime = System.currentTimeMillis();
					broadcastSaved( filename );
					savingFilename = "";
					if ( queuedFilename != null && queuedFilename.length() > 0 )
					{
						// The queued load starts only after the save finishes, so the file isn't
						// read while it is being written. startLoader also clears the queued name
						// when it matches.
						startLoader( queuedFilename );
						queuedFilename = "";
					}
				}
			}
			else if ( "com.mivorio.dev546104.app972790.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
			{
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				if ( filename != null && filename.equals( savingFilename ) )
				{
					// A cancelled save is reported through the shared CANCELLED broadcast, which
					// carries only the file name.
					broadcastCancelled( filename );
					savingFilename = "";
					if ( queuedFilename != null && queuedFilename.length() > 0 )
					{
						startLoader( queuedFilename );
						queuedFilename = "";
					}
				}
			}
			else if ( "com.mivorio.dev546104.app972790.AudioCacheSaver.broadcast.ERROR".equals( action ) )
			{
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				if ( filename != null && filename.equals( savingFilename ) )
				{
					// A failed save is reported with an empty message, so listeners cannot tell it
					// from other errors without the file name.
					broadcastError();
					savingFilename = "";
					if ( queuedFilename != null && queuedFilename.length() > 0 )
					{
						startLoader( queuedFilename );
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. Merge loads come from loadAndMerge and are matched by name and
	 * registry; plain loads are matched against currentFilename and loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.mivorio.dev546104.app972790.AudioCacheLoader.broadcast.LOADED".equals( action ) )
			{
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				if ( filename != null && filename.length() > 0 )
				{
					// The merge flag is echoed back by the loader from the request, so the same
					// LOADED action serves both plain and merging loads.
					boolean merge = intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false );
					if ( merge )
					{
						boolean merged = false;
						// Merging the current file into itself is skipped, and nothing is
						// broadcast then.
						if ( !filename.equals( currentFilename ) )
						{
							// A merge needs a map registered under the loaded name. Without one,
							// merged stays false and the result is dropped.
							AudioCacheMap toLoad = getCache( filename );
							if ( toLoad != null )
							{
								// merge the current cache into the loaded cache and make it current
								toLoad.deleteListener = deleteListener;
								toLoad.statusListener = statusListener;
								// The old current map is merged into the loaded map, which then
								// becomes current. It is registered under the current name, so the
								// other file's items now belong to currentFilename.
								if ( toLoad != cacheMap && cacheMap != null )
									toLoad.mergeFrom( cacheMap );
								cacheMap = toLoad;
								registerCache( currentFilename, cacheMap );
	
								// The merged file in the app's internal files directory is deleted
								// in the background, and the delete result is ignored.
								File file = getFileStreamPath( filename );
								String path = file.getAbsolutePath();
								if ( file.exists() )
								{
									FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onResult( boolean result )
										{
										}
									} );
									task.execute( path );
								}
								// The not-found flag stops loadAndMerge from loading this name
								// again, and the registry entry is removed because its contents
								// now live under the current name.
								markNotFound( AudioCacheService.this, filename );
								if ( cacheRegistry != null )
									cacheRegistry.remove( filename );
								merged = true;
							}
						}

						if ( merged )
						{
							// Stamping the change time makes the next saveIfChanged write the
							// merged map.
							lastChangedTime = System.currentTimeMillis();
							broadcastLoaded( filename );
						}
					}
					else
					{
						// A plain load applies only if its file is still current. Results for a
						// file that was switched away from are ignored.
						if ( filename.equals( currentFilename ) )
						{
							// With mergeCurrent true, items of the map that was current until now
							// are merged into the map registered under this name, which then
							// becomes current.
							switchToFile( filename, true );
							if ( filename.equals( queuedFilename ) )
								queuedFilename = "";

							lastChangedTime = System.currentTimeMillis();
							broadcastLoaded( filename );
							loadingFilename = "";
						}
					}
				}
			}
			else if ( "com.mivorio.dev546104.app972790.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
			{
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A cancelled load is reported only for the load this instance is tracking.
				if ( filename != null && filename.equals( loadingFilename ) )
				{
					broadcastCancelled( filename );
					loadingFilename = "";
				}
			}
			else if ( "com.mivorio.dev546104.app972790.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
			{
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				boolean merge = intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false );
				// For a merge load, a missing file is only remembered, so future loadAndMerge
				// calls skip it; no error is broadcast.
				if ( merge )
				{
					markNotFound( AudioCacheService.this, filename );
				}
				else
				{
					// For a plain load, a missing file is reported as an error, but only for the
					// tracked load.
					if ( filename != null && filename.equals( loadingFilename ) )
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ( "com.mivorio.dev546104.app972790.AudioCacheLoader.broadcast.ERROR".equals( action ) )
			{
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				boolean merge = intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false );
				// Errors in merge loads are not reported. For plain loads only the tracked name
				// counts, and loadingFilename is cleared.
				if ( !merge && filename != null && filename.equals( loadingFilename ) )
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * The name must be non-null. Same name: nothing happens. Another file current: the old map is
	 * registered and saved under its name, then the new file is switched to without merging. No
	 * file yet: the new file's map takes in the unnamed items.
	 */
	public final void setCurrentFile( String filename )
	{
		// An empty name is ignored, so the current file and map stay as they are.
		if ( filename.length() > 0 )
		{
			if ( cacheMap != null )
			{
				if ( filename.equals( currentFilename ) )
					return;

				if ( currentFilename != null && currentFilename.length() > 0 )
				{
					registerCache( currentFilename, cacheMap );
					// The save starts before the switch, while cacheMap still points at the old
					// map. startSaver also registers it under the old name.
					saveToCache( currentFilename );
				}
				else
				{
					switchToFile( filename, true );
					return;
				}
			}
			// Reached when a previous file was saved, or when there was no map at all. The new map
			// does not take in the old one's items.
			switchToFile( filename, false );
		}
	}

	private boolean hasUnsavedChanges()
	{
		// Strictly greater: a change stamped in the same millisecond as the save does not count as
		// unsaved.
		return lastChangedTime > lastSavedTime;
	}

	private void saveIfChanged()
	{
		if ( hasUnsavedChanges() )
		{
			// Saves the current map under the current name. An empty name or a save of that name
			// already running makes this a no-op.
			startSaver( currentFilename, cacheMap );
		}
	}

	/**
	 * The flag is kept under "notfound_" plus the file name in the "AudioCacheService"
	 * preferences. apply() writes to disk asynchronously.
	 */
	private static void markNotFound( Context context, String filename )
	{
		if ( filename != null && filename.length() > 0 )
		{
			SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putBoolean( "notfound_" + filename, true );
					editor.apply();
				}
			}
		}
	}

	/**
	 * Refuses null or empty names, a null map, and a second save of the name already being saved.
	 * The map is registered first because the saver intent carries only the file name.
	 */
	private void startSaver( String filename, AudioCacheMap cache )
	{
		if ( filename != null && filename.length() > 0 && cache != null && !filename.equals( savingFilename ) )
		{
			Intent cacheSaver = new Intent( this, AudioCacheSaver.class );
			registerCache( filename, cache );
			cacheSaver.putExtra( EXTRA_FILENAME, filename );
			savingFilename = filename;
			// Started as a foreground service, which on O and later obliges the saver to call
			// startForeground soon after starting.
			ContextCompat.startForegroundService( this, cacheSaver );
		}
	}

	/**
	 * If no map is registered under this name, an empty one is registered and a load is started.
	 * The LOADED broadcast then calls back here. mergeCurrent decides whether the old
	 * current map is merged into a map already registered.
	 */
	private void switchToFile( String filename, boolean mergeCurrent )
	{
		AudioCacheMap toLoad = getCache( filename );
		if ( toLoad == null )
		{
			// The empty map becomes current at once, so controller calls keep working while the
			// file loads. The LOADED result later switches to the registered map.
			cacheMap = new AudioCacheMap( deleteListener );
			cacheMap.statusListener = statusListener;
			registerCache( filename, cacheMap );
			startLoader( filename );
		}
		else
		{
			toLoad.deleteListener = deleteListener;
			toLoad.statusListener = statusListener;
			if ( mergeCurrent && cacheMap != null && toLoad != cacheMap )
				toLoad.mergeFrom( cacheMap );
			cacheMap = toLoad;
		}
		// Set in both branches, so even before the load finishes, downloads started now are tagged
		// with the new file name.
		currentFilename = filename;
	}

	/**
	 * Every status change, including download progress states, stamps lastChangedTime. That makes
	 * the next saveIfChanged write the cache.
	 */
	private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener()
	{
		@Override
		public void onStatusChanged( String itemKey, CacheItem.Status newStatus )
		{
			lastChangedTime = System.currentTimeMillis();
			AudioCacheService.this.broadcastStatusChange( newStatus, itemKey );

			if ( externalListener != null )
				externalListener.onStatusChanged( itemKey, newStatus );
		}
	};

	/**
	 * Reports deletions made by the map itself. Success and failure go out as separate broadcasts,
	 * and the failure text names the file from a string resource.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted( String key, String filename, boolean success )
		{
			if ( success )
				broadcastDeleted( key, filename );
			else
			{
				String error = getString( R.string.unable_to_delete_file, filename );
				broadcastErrorMessage( key, error );
			}
		}
	};
	/**
	 * Declared after both listeners because field initializers run in textual order. Moving it
	 * above them would pass a null deleteListener to the map.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap( deleteListener );

	/**
	 * Always saves the current map object, even when a different name is passed.
	 */
	private void saveToCache( String filename )
	{
		startSaver( filename, cacheMap );
	}

	/**
	 * Ignores null or empty names and a repeat of the load already running. A plain startService
	 * is used, with no merge flag.
	 */
	final void startLoader( String filename )
	{
		if ( filename != null && filename.length() > 0 )
		{
			if ( !filename.equals( loadingFilename ) )
			{
				Intent cacheLoader = new Intent( this, AudioCacheLoader.class );
				cacheLoader.putExtra( EXTRA_FILENAME, filename );
				loadingFilename = filename;
				startService( cacheLoader );
				// Starting the queued file here clears the queue, so the saver receiver does not
				// start it a second time.
				if ( filename.equals( queuedFilename ) )
					queuedFilename = "";
			}
		}
	}

	/**
	 * Built once and reused. The PROGRESS handler and downloadItem change its content and progress
	 * before each build.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if ( notificationBuilder == null )
		{
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), NOTIFICATION_CHANNEL_ID )
					.setContentTitle( getString( R.string.status_downloading ) )
					.setCategory( Notification.CATEGORY_SERVICE )
					.setSmallIcon( android.R.drawable.stat_sys_download )
					.setTicker( "" )
					.setOnlyAlertOnce( true ).setOngoing( true ).setShowWhen( false );
		}
		return notificationBuilder;
	}

	/**
	 * Returns true if the key is already pending, is already cached with its file present, or was
	 * handed to the downloader. Returns false otherwise.
	 */
	public final boolean downloadItem( String url, boolean overwrite, boolean autoplay, PendingIntent intent )
	{
		if ( isPending( url ) )
			return true;

		if ( cacheMap != null )
		{
			if ( url != null && url.length() > 0 )
			{
				// With overwrite set, the cache check is skipped and the download always starts,
				// as long as caching is enabled.
				if ( !overwrite )
				// if overwrite=true, don't bother checking for the cache or the file
				{
					// The record must say cached and the file must exist. A record whose file is
					// gone falls through and is downloaded again.
					if ( cacheMap.isCached( url ) )
					{
						String filename = cacheMap.getFilePath( url );
						File file = new File( filename );
						if ( file.exists() )
						{
							// An existing file only resets the status to READY and broadcasts
							// ALREADY_IN_CACHE, with no download or count change.
							cacheMap.setStatus( url, CacheItem.Status.READY );
							Intent i = new Intent();
							i.setAction( "com.mivorio.dev546104.app972790.AudioCache.broadcast.ALREADY_IN_CACHE" );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							i.putExtra( EXTRA_FROM_URI, url );
							i.putExtra( EXTRA_TO_PATH, filename );
							localBroadcaster.sendBroadcast( i );
							return true;
						}
					}
				}
				// With caching disabled, nothing is queued, even though the cache check above may
				// already have run.
				if( CacheSettings.isEnabled() )
				{
					cacheMap.setStatus( url, CacheItem.Status.QUEUED );

					File parent = new File( cacheMap.getDirectory() );
					// The result of mkdirs is not checked; a directory that can't be created shows
					// up later as a downloader error.
					parent.mkdirs();

					// The target path is created and stored on the item first, then read back from
					// the map for the request.
					String toPath = cacheMap.createFilePath( url );
					cacheMap.setFilePath( url, toPath );
					
					Intent i = new Intent( this, FileDownloader.class );
					i.putExtra( EXTRA_FROM_URI, url );
					i.putExtra( EXTRA_TO_PATH, cacheMap.getFilePath( url ) );
					i.putExtra( "com.mivorio.dev546104.app972790.extra.ACCEPT_HEADER", "audio/*" );
					i.putExtra( "com.mivorio.dev546104.app972790.extra.AUTOPLAY", autoplay );
					// send our current filename with the download so that the
					// result can be matched to this cache
					i.putExtra( "com.mivorio.dev546104.app972790.extra.AUDIO_CACHE_FILENAME", currentFilename );

					// send the time of the request
					i.putExtra( "com.mivorio.dev546104.app972790.extra.TIMESTAMP", System.currentTimeMillis() );
					
					if ( intent != null )
						i.putExtra( EXTRA_AUTOPLAY_INTENT, intent );
					// The overwrite argument only controls the cache check above; the downloader
					// always receives false.
					i.putExtra( "com.mivorio.dev546104.app972790.extra.OVERWRITE", false );
					ArrayList<String> unacceptable = new ArrayList<>();
					// HTML responses, such as error pages, are listed as unacceptable for an audio
					// download.
					unacceptable.add( "text/html" );
					i.putStringArrayListExtra( "com.mivorio.dev546104.app972790.extra.UNACCEPTABLE_MIME_TYPES", unacceptable );

					// The count goes up and the service enters the foreground for each download handed
					// to the downloader. Only DOWNLOADED, CANCELLED or ERROR results lower it again.
					Notification n = getNotificationBuilder()
							.setContentText( "" )
							.build();
					activeDownloads++;
					// Started, and not only bound, the service outlives the screens while the download runs.
					startService( new Intent( ACTION_START, null, this, AudioCacheService.class ) );
					startForeground( R.id.audio_download_notification, n );
					// The downloader starts only after the service is in the foreground with the
					// notification showing.
					startService( i );

					// Marking the key pending last makes repeat calls for it return true at the
					// top of this method.
					addPendingDownload( url );
					return true;
				}
			}
		}
		// False when there is no map, the key is empty, or caching is disabled.
		return false;
	}

	@Override
	public void onTaskRemoved( Intent rootIntent )
	{
		// No extra handling beyond the platform default.
		super.onTaskRemoved( rootIntent );
	}

	@Override
	public boolean onUnbind( Intent intent )
	{
		// Returning true means onRebind, not onBind, is called when clients bind again while the
		// service is still running.
		return true;
	}

	/**
	 * The set is created on first use. Adding a key that is already there has no effect.
	 */
	private void addPendingDownload( String key )
	{
		if ( pendingDownloads == null )
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add( key );
	}

	final boolean isPending( String key )
	{
		// Null-safe for both the set and the key; a null key is never pending.
		return pendingDownloads != null && key != null && pendingDownloads.contains( key );
	}

	@Override
	public final boolean queueDownload( String key )
	{
		// Queues without overwrite or autoplay and returns downloadItem's result.
		return downloadItem( key, false, false, null );
	}

	@Override
	public final void cancelDownload( String key )
	{
		// Only QUEUED or DOWNLOADING items are cancelled. The status changes later, when the
		// downloader's CANCELLED broadcast arrives.
		if ( cacheMap != null )
		{
			if ( key != null && key.length() > 0 )
			{
				CacheItem.Status status = cacheMap.getStatus( key );
				if ( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING )
				{
					Intent i = new Intent( "com.mivorio.dev546104.app972790.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
					i.putExtra( EXTRA_FROM_URI, key );
					i.putExtra( "com.mivorio.dev546104.app972790.extra.TIMESTAMP", System.currentTimeMillis() );
					// The current file name goes with the cancel, matching what was sent with the
					// download request.
					i.putExtra( "com.mivorio.dev546104.app972790.extra.AUDIO_CACHE_FILENAME", currentFilename );
					startService( i );
				}
			}
		}
	}

	@Override
	public final boolean deleteItem( String key )
	{
		// Returns true when caching is enabled and the key is cached, even if the path is empty.
		// Returns false otherwise.
		if ( cacheMap != null )
		{
			if ( key != null && key.length() > 0 )
			{
				if ( CacheSettings.isEnabled() )
				{
					if( cacheMap.isCached( key ) )
					{
						final String path = cacheMap.getFilePath( key );
						if ( path != null && path.length() > 0 )
						{
							File file = new File( path );
							if ( file.exists() )
							{
								// The delete runs in the background. On success the item stays in
								// the map, unpersisted and READY; on failure an error with the key
								// is broadcast.
								FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.DeleteCallback()
								{
									@Override
									public void onResult( boolean result )
									{
										if ( result )
										{
											cacheMap.setPersisted( key, false );
											cacheMap.setStatus( key, CacheItem.Status.READY );
											broadcastDeleted( key, path );
										}
										else
										{
											String error = getString( R.string.unable_to_delete_file, path );
											broadcastErrorMessage( key, error );
										}
									}
								} );
								task.execute( path );
								return true;
							}
							else
							{
								// A missing file is treated as already deleted: the record is
								// reset at once and no DELETED broadcast is sent.
								cacheMap.setPersisted( key, false );
								cacheMap.setStatus( key, CacheItem.Status.READY );
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public final CacheItem getItem( String key )
	{
		// Without a map, an empty item is returned instead of null.
		if ( cacheMap != null )
			return cacheMap.getItem( key );
		return CacheItem.empty();
	}

	@Override
	public final boolean hasItem( String key )
	{
		if ( cacheMap != null )
			return cacheMap.hasItem( key );
		return false;
	}

	@Override
	public final boolean isCached( String key )
	{
		if ( cacheMap != null )
			return cacheMap.isCached( key );
		return false;
	}

	@Override
	public final String getFilePath( String key )
	{
		if ( cacheMap != null )
			return cacheMap.getFilePath( key );
		// Without a map, an empty string is returned instead of null.
		return "";
	}

	/**
	 * The path of a cache record's file name in the download directory.
	 */
	public final String getCachedFilePath( String fileName )
	{
		// Resolves against the static directory that onCreate sets.
		return new File( AudioCacheMap.directory, fileName ).getAbsolutePath();
	}

	@Override
	public final void setDownloaded( String key, boolean persisted )
	{
		// Only the persisted flag changes here; the status is left as it is.
		if ( cacheMap != null )
			cacheMap.setPersisted( key, persisted );
	}

	@Override
	public final void setStatus( String key, CacheItem.Status status )
	{
		if ( cacheMap != null )
			cacheMap.setStatus( key, status );
	}

	@Override
	public final void setPlaybackPosition( String key, int progress )
	{
		// The playback position is stored as the item's progress.
		if ( cacheMap != null )
			cacheMap.setProgress( key, progress );
	}

	@Override
	public final void loadAndMerge( String filename )
	{
		// filename must not be null.
		if ( filename.length() > 0 )
		{
			// The not-found flag is set by markNotFound after a merge, or when a merge load finds
			// no file. Once set, the file is never requested again.
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				notFound = prefs.getBoolean( "notfound_" + filename, false );
			}
			// The current file is never merged into itself.
			if ( !notFound && !filename.equals( currentFilename ) )
			{
				Intent cacheLoader = new Intent( this, AudioCacheLoader.class );
				cacheLoader.putExtra( EXTRA_FILENAME, filename );
				cacheLoader.putExtra( EXTRA_MERGE_AND_DELETE, true );
				// This load is not tracked in loadingFilename, so it can run alongside a plain
				// load. Its result goes to the merge branch of the loader receiver.
				startService( cacheLoader );
			}
		}
	}

	/**
	 * Handles results for downloads passed to the updater because they belong to another cache
	 * file. Only keys still pending affect the count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.mivorio.dev546104.app972790.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
			{
				String url = intent.getStringExtra( "com.mivorio.dev546104.app972790.extra.KEY" );
				if ( url != null && url.length() > 0 )
				{
					String filename = intent.getStringExtra( "com.mivorio.dev546104.app972790.extra.PATH" );

					// Autoplay is handled here because the downloader receiver hands such
					// downloads to the updater; the flag and intent were copied into the update
					// request.
					boolean autoplay = intent.getBooleanExtra( "com.mivorio.dev546104.app972790.extra.AUTOPLAY", false );
					if ( autoplay )
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
						if ( autoplayIntent != null )
						{
							try
							{
								autoplayIntent.send();
							}
							catch ( PendingIntent.CanceledException e )
							{
							}
						}
					}

					// A pending key goes through the same bookkeeping as a counted download
					// result. Otherwise only the DOWNLOADED broadcast is sent.
					if ( isPending( url ) )
					{
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove( url );
							if ( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}
						broadcastDownloaded( url, filename );
						// decrement the download count
						activeDownloads--;
						if ( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true /* removeNotification */ );
						}
					}
					else
						broadcastDownloaded( url, filename );
				}
			}
			else if ( "com.mivorio.dev546104.app972790.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
			{
				String url = intent.getStringExtra( "com.mivorio.dev546104.app972790.extra.KEY" );
				if ( url != null && url.length() > 0 )
				{
					// A cancel by the updater only releases the pending key and the count; nothing
					// is broadcast.
					if ( isPending( url ) )
					{
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove( url );
							if ( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}
						// decrement the download count
						activeDownloads--;
						if ( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true /* removeNotification */ );
						}
					}
				}
			}
			else if ( "com.mivorio.dev546104.app972790.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
			{
				String url = intent.getStringExtra( "com.mivorio.dev546104.app972790.extra.KEY" );
				if ( url != null && url.length() > 0 )
				{
					// An updater error likewise only releases the count; no error message is
					// broadcast.
					if ( isPending( url ) )
					{
						if ( pendingDownloads != null )
						{
							pendingDownloads.remove( url );
							if ( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}
						// decrement the download count
						activeDownloads--;
						if ( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true /* removeNotification */ );
						}
					}
				}
			}
		}
	}

	final void broadcastError()
	{
		// Sends ACTION_ERROR with an empty message and no item key.
		broadcastErrorMessage( "" );
	}

	final void broadcastErrorMessage( String error )
	{
		Intent i = new Intent();
		i.setAction( ACTION_ERROR );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_ERROR_MESSAGE, error );
		localBroadcaster.sendBroadcast( i );
	}

	final void broadcastErrorMessage( String key, String error )
	{
		Intent i = new Intent();
		i.setAction( ACTION_ERROR );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_ERROR_MESSAGE, error );
		// The item key goes under EXTRA_FILE, so listeners can tie the error to an item.
		i.putExtra( EXTRA_FILE, key );
		localBroadcaster.sendBroadcast( i );
	}

	final void broadcastLoaded( String filename )
	{
		Intent i = new Intent();
		i.setAction( ACTION_LOADED );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FILENAME, filename );
		localBroadcaster.sendBroadcast( i );
	}

	final void broadcastCancelled( String filename )
	{
		Intent i = new Intent();
		i.setAction( ACTION_CANCELLED );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FILENAME, filename );
		localBroadcaster.sendBroadcast( i );
	}

	final void broadcastSaved( String filename )
	{
		Intent i = new Intent();
		i.setAction( ACTION_SAVED );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FILENAME, filename );
		localBroadcaster.sendBroadcast( i );
	}

	final void broadcastStatusChange( CacheItem.Status status, String key )
	{
		Intent i = new Intent();
		i.setAction( ACTION_STATUS_CHANGE );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		// The status is sent as its enum name, which receivers can turn back into the enum with
		// valueOf.
		i.putExtra( EXTRA_STATUS, status.name() );
		i.putExtra( EXTRA_FILE, key );
		localBroadcaster.sendBroadcast( i );
	}

	final void broadcastDeleted( String key, String filename )
	{
		Intent i = new Intent();
		i.setAction( ACTION_DELETED );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FROM_URI, key );
		i.putExtra( EXTRA_TO_PATH, filename );
		localBroadcaster.sendBroadcast( i );
	}

	final void broadcastDownloading( String key, String filename )
	{
		Intent i = new Intent();
		i.setAction( ACTION_DOWNLOADING );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FROM_URI, key );
		i.putExtra( EXTRA_TO_PATH, filename );
		localBroadcaster.sendBroadcast( i );
	}

	final void broadcastDownloaded( String key, String filename )
	{
		Intent i = new Intent();
		i.setAction( ACTION_DOWNLOADED );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FROM_URI, key );
		i.putExtra( EXTRA_TO_PATH, filename );
		localBroadcaster.sendBroadcast( i );
	}

	/**
	 * START is sent by downloadItem only so the service is started as well as bound;
	 * onStartCommand takes no action for it.
	 */
	public final static String ACTION_START = "com.mivorio.dev546104.app972790.AudioCache.action.START";
	public final static String ACTION_SAVE_CACHE = "com.mivorio.dev546104.app972790.AudioCache.action.SAVE_CACHE";
	public final static String ACTION_LOAD_CACHE = "com.mivorio.dev546104.app972790.AudioCache.action.LOAD_CACHE";
	/**
	 * onStartCommand accepts SET_ITEM but takes no action for it.
	 */
	public final static String ACTION_SET_ITEM = "com.mivorio.dev546104.app972790.AudioCache.action.SET_ITEM";
	public final static String ACTION_DOWNLOAD = "com.mivorio.dev546104.app972790.AudioCache.action.DOWNLOAD";
	public final static String ACTION_DELETE = "com.mivorio.dev546104.app972790.AudioCache.action.DELETE";
	// name of the cache file
	public final static String EXTRA_FILENAME = "com.mivorio.dev546104.app972790.extra.FILENAME";
	// extra for SAVE_CACHE
	public final static String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev546104.app972790.extra.ONLY_IF_CHANGED";
	// extra for LOAD_CACHE
	public final static String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev546104.app972790.extra.MERGE_AND_DELETE";
	// Local broadcast to indicate a status change of an item
	public final static String ACTION_STATUS_CHANGE = "com.mivorio.dev546104.app972790.AudioCache.broadcast.STATUS_CHANGE";
	// Local broadcast to indicate save successful
	public final static String ACTION_SAVED = "com.mivorio.dev546104.app972790.AudioCache.broadcast.SAVED";
	// Local broadcast to indicate save or load cancelled
	public final static String ACTION_CANCELLED = "com.mivorio.dev546104.app972790.AudioCache.broadcast.CANCELLED";
	// Local broadcast to indicate load successful
	public final static String ACTION_LOADED = "com.mivorio.dev546104.app972790.AudioCache.broadcast.LOADED";
	// Local broadcast to indicate an error
	public final static String ACTION_ERROR = "com.mivorio.dev546104.app972790.AudioCache.broadcast.ERROR";
	// Local broadcasts to indicate file deleted
	public final static String ACTION_DELETED = "com.mivorio.dev546104.app972790.AudioCache.broadcast.DELETED";
	// Local broadcasts to indicate a file download has started
	public final static String ACTION_DOWNLOADING = "com.mivorio.dev546104.app972790.AudioCache.broadcast.DOWNLOADING";
	// Local broadcasts to indicate a file download has completed successfully
	public final static String ACTION_DOWNLOADED = "com.mivorio.dev546104.app972790.AudioCache.broadcast.DOWNLOADED";
	// include the key (usually a url) of the item
	public final static String EXTRA_FROM_URI = "com.mivorio.dev546104.app972790.extra.FROM_URI";
	// include the path where a downloaded item is stored
	public final static String EXTRA_TO_PATH = "com.mivorio.dev546104.app972790.extra.TO_PATH";
	// include the human-readable error message
	public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev546104.app972790.extra.ERROR_MESSAGE";
	/**
	 * Holds the item status as an enum name, paired with EXTRA_FILE for the key.
	 */
	public final static String EXTRA_STATUS = "com.mivorio.dev546104.app972790.extra.STATUS";
	// include a PendingIntent to send when an autoplay download finishes
	public final static String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev546104.app972790.extra.AUTOPLAY_INTENT";
	// include the item key an Audio Cache broadcast refers to
	public final static String EXTRA_FILE = "com.mivorio.dev546104.app972790.extra.FILE";

	/**
	 * Used both for the O and later channel in onCreate and for the notification builder, so both
	 * refer to the same channel.
	 */
	private final static String NOTIFICATION_CHANNEL_ID = "audio_cache";

}
