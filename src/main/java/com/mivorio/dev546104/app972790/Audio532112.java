/*
 * Drives a playlist screen: a RecyclerView of tracks, a transport bar with seek bar and mode
 * buttons, per-track context menus and a track-info dialog. Playback runs in a bound AudioService
 * and download state lives in a bound AudioCacheService. The activity reacts to their local
 * broadcasts and to those of Audio532112_PlaylistManager, which loads, expands and saves the
 * playlist as JSON. The playlist field is shared state: when the service already holds the same
 * playlist, the activity adopts the service's instance, so index and modes stay in step. onStart
 * binds both services and registers receivers, and onStop undoes both in the same order.
 */
package com.mivorio.dev546104.app972790;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons. It is also passed three times
 * to PlaylistAdapter, as item-click listener, context-menu listener and cache-status source, so
 * row taps and long-presses come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio532112 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
  PlaylistAdapter.CacheStatusSource
{
  /**
   * Evaluates to "audio_event": "Audio" lower-cased to "audio", then "_event" appended.
   */
  private static final String EVENT_NAME = "Audio".toLowerCase() + "_event";

  private static boolean defaultEnabled = true;
  /**
   * Static, so one checker serves every instance of this screen; isParentReachable asks it with
   * the "material" key.
   */
  private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

  /**
   * Assigned in playbackConnection.onServiceConnected from the binder's serviceRef, and cleared
   * only in onDestroy, not on disconnect or unbind. Callers therefore check this field for null
   * and, where it matters, also check isPlayingThisPlaylist.
   */
  private AudioService audioService;
  /**
   * Assigned when the cache service connects. Row status, context-menu entries and cache sync all
   * read through it, and they fall back to service intents or empty items while it is null.
   */
  private AudioCacheService audioCacheService;
  /**
   * At most one sync runs at a time. syncCache cancels the previous task before starting a new
   * one, and onStop cancels and drops it.
   */
  private CacheSyncTask cacheSyncTask;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * -1 means the app-name resource is not yet resolved; onCreate resolves it once through
   * ResourceHelper, and the share fallback text uses it.
   */
  int appNameRes = -1;
  private int toolbarColor;

  /**
   * A pending ringtone, notification or alarm request (codes 1 to 3), kept across the permission
   * dialogs and the settings round trip. -1 in either field means nothing is pending.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;

  /**
   * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog and onSaveInstanceState
   * can reach its sections and its ScrollView.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog. It is saved in onSaveInstanceState, restored in onCreate and
   * reset to 0 each time new info is shown.
   */
  int trackInfoScrollY;
  /**
   * Texts for the info dialog, written by fillTrackInfo and round-tripped through the saved
   * instance state so a rotated dialog shows the same content.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched while progress dialog 3 is up. It is saved as a
   * Parcelable, so a recreated activity resumes the fetch when it prepares dialog 3 again.
   */
  AudioItem pendingTrackInfoItem;

  /**
   * The metadata task now running, if any. Progress-dialog cancel and onDestroy both cancel it
   * with interruption.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Volatile, so a value written on another thread is seen by the UI thread. isDifferentHtml
   * compares a live stream's uri with it to decide whether a stream fetch is tried again.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource track list must be expanded by the playlist manager. It selects
   * load-or-expand over a direct build in onCreate, and it gates the save in onStop and the reload
   * in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true and no explicit autoPlayTrack is set, track 0 is started once both the playlist and
   * the service exist. Each consumer sets it back to false.
   */
  private boolean autoPlayPending;
  private boolean configChanging;

  // outlets
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * The toolbar refresh item whose action view acts as a spinner. It is null before
   * onCreateOptionsMenu and whenever the refresh entry was removed.
   */
  private MenuItem refreshMenuItem;

  /**
   * Records a spinner start that came before the menu existed, so onCreateOptionsMenu can replay
   * it. It is also saved in instance state.
   */
  private boolean startProgressWhenReady;

  /**
   * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set when the playlist is
   * expandable.
   */
  private boolean refreshActionNeeded;

  /**
   * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel clears it. It
   * is saved so the dialog content survives recreation.
   */
  boolean showingTrackInfo;

  /**
   * The activity's playlist. When it matches the service's playlist, the service's own instance
   * replaces it, so both sides then mutate the same object.
   */
  private Playlist playlist;
  private AudioCacheController playbackSession;

  /**
   * These views are looked up lazily and cached. onStop drops seekBar and titleView, and
   * playTrackAt drops titleView, so the next use looks them up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Last text given to setTrackTitle, even when no view was found. It is compared against the
   * no_track string to decide when a title may be overwritten, and is saved as "StatusText".
   */
  private String statusText;
  /**
   * A single Toast is reused by showToast, so a new message replaces the text of the previous one
   * instead of creating another toast.
   */
  private Toast toast = null;
  /**
   * ARGB white with alpha 0xdf (223 of 255). applyThemeColors replaces both values from the
   * toolbar theme or the toolbar swatch.
   */
  private int activeControlColor = 0xdfffffff;
  private int inactiveControlColor = 0xdfffffff;

  /**
   * Feature switches, all on here. They gate the context-menu entries and their handlers, and
   * shareMenuEnabled gates the toolbar share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Phase of the blink: the next tick shows the time when true and hides it when false, then flips
   * the value.
   */
  private boolean blinkOn = false;

  /**
   * serviceBinding is set before bindService so onStart and playTrackAt do not bind twice while a
   * connection is pending. onStop clears both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private boolean cacheServiceBound;

  /**
   * Created on the thread that builds the activity, so posted runnables run on the UI thread.
   * showTrackInfo and the metadata error paths depend on that.
   */
  private final Handler handler = new Handler();

  private int rotation = -1;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
   * once, either on service connection or in refreshPlaylistView, and then reset to -1.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is expected to be a ServiceBinder; the service comes from its serviceRef, which
      // may yield null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // The UI is refreshed before the playlists are reconciled, so controls already reflect
      // whatever the service is doing.
      refreshPlaybackUi();
      // A connection that finds this playlist paused restarts the blink, because onStop stopped
      // it.
      if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
      {
        startBlinking();
      }
      if ((playlist != null) && (audioService != null))
      {
        // Reconciliation has three cases. If the service holds the same non-empty playlist, its
        // instance is adopted. If the service has no playlist or an empty one, ours is handed
        // over. If it holds a different non-empty playlist, both are left as they are.
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            // The adapter is pointed at the adopted instance too, so rows show the service's
            // current index and state.
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoResume(false);
        }
        // An explicit track from the intent wins over the generic pending auto-play of track 0.
        // Both flags are consumed here, so refreshPlaylistView does not start the same track
        // again.
        if (autoPlayTrack >= 0)
        {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // The mode icons are refreshed last because the adopted playlist may carry different modes.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag drops; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      // Order matters: the current cache file is set and the per-screen records merged in before
      // syncCache, so the sync checks the merged records.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio532112_cache.dat");
      syncCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // playbackSession is dropped with the connection. audioCacheService itself stays assigned.
      playbackSession = null;
    }
  };

  // toggles the current time display while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // Each tick alternates visibility, so with a one-second timer the time label is on one
        // second and off the next.
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Self-rescheduling one-second poll of the playback position. It posts itself again only while
   * the service reports playing, so a pause or stop ends the chain on its next run.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          // -1 means the position is unknown. The bar still receives -1, which ProgressBar clamps
          // to 0, and the label shows 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audio532112.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Any cache broadcast (status change, delete, load) redraws every row, because rows read their
   * cache state through getCacheItem at bind time.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (playlistView.getAdapter() != null) {
        playlistView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  /**
   * Reconciles the cache records with the files and the player once the cache service and a
   * playlist are both there; a sync still running is cancelled first.
   */
  private void syncCache()
  {
    // Runs only once both the cache service and a playlist exist. It is called from the cache
    // connection and from refreshPlaylistView, whichever comes second does the real work.
    if ((audioCacheService != null) && (playlist != null))
    {
      if (cacheSyncTask != null) {
        // The old task is cancelled with interruption, so two tasks never write cache states for
        // the same playlist concurrently.
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  /**
   * Handles playback broadcasts from the service, but only while the service's playlist is the
   * same as this screen's; broadcasts about another playlist are dropped at the first check.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev546104.app972790.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev546104.app972790.extra.STATE");
        // The STATE extra must name a PlaybackState constant: valueOf throws
        // IllegalArgumentException on an unknown name and NullPointerException on a missing extra.
        switch (AudioService.PlaybackState.valueOf(state))
        {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // On stop the title is blanked, unless it already shows the no_track text, which is
            // kept.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Every state change redraws the rows so the playing row's indicator follows the new
        // state.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev546104.app972790.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev546104.app972790.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev546104.app972790.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app972790.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes no_track. Real text arriving while stopped is blanked
        // unless the title already shows no_track, so a stopped player does not show an old title.
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
            && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      // TRACK_CHANGED needs no handling here. Only ERROR with a message puts that message in the
      // title line.
      if ((!"com.mivorio.dev546104.app972790.broadcast.TRACK_CHANGED".equals(action))
        && ("com.mivorio.dev546104.app972790.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app972790.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Applies playlist-manager results. LOADED and EXPANDED replace the activity's playlist,
   * NOT_LOADED triggers expansion from resources, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean reassign = true;
      if (loaded)
      {
        // reassign stays true only when the service exists and either has no playlist or the same
        // one, so a service playing another list is not taken over. The audioService.setPlaylist
        // call below relies on that non-null check.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          reassign = false;
        }
        // Modes are read from preferences before the swap and forced onto the loaded playlist, so
        // the stored user choice overrides whatever the saved file carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio532112_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          // The load is saved back right away so the file holds the modes just applied.
          savePlaylist();
          if (reassign)
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          refreshPlaybackUi();
          if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
          {
            startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist was usable, so it is rebuilt from the resource arrays. The result
        // arrives later as PLAYLIST_EXPANDED.
        expandPlaylist();
        return;
      }
      // Same steps as LOADED, but without saving here, because the expand request asked the
      // manager to save after expanding. The refresh spinner is stopped either way.
      if ("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          reassign = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio532112_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          if (reassign)
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }
        stopRefreshProgress();
        return;
      }
      if ((!"com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // Saving and loading errors need no UI work. Only an expansion error stops the spinner
          // started by expandPlaylist.
          switch (PlaylistStatus.valueOf(status))
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshProgress();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev546104.app972790.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev546104.app972790.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Builds the share sentence from title, metadata and link. For example title "Song", album "A",
   * no artist, year "1999" gives "Song (A, 1999)", and a web link appends a space and the uri.
   * Without a title the uri alone is used. The result is always formatted into the listening_to
   * string.
   */
  private String describeTrack(AudioItem audioItem)
  {
    String trackDesc = "";
    if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
    {
      trackDesc = audioItem.title;
      String metaAlbum = audioItem.album;
      String metaArtist = audioItem.artist;
      String metaYear = audioItem.year;

      boolean hasAlbum = metaAlbum != null && metaAlbum.length() > 0;
      boolean hasArtist = metaArtist != null && metaArtist.length() > 0;
      boolean hasYear = metaYear != null && metaYear.length() > 0;

      // The parentheses are opened and closed under the same condition, so they appear only when
      // at least one of album, artist or year is present.
      if (hasAlbum || hasArtist || hasYear) {
        trackDesc = trackDesc + " (";
      }
      if (hasAlbum)
      {
        trackDesc = trackDesc + metaAlbum;
        if (hasArtist)
        {
          trackDesc = trackDesc + ", " + metaArtist;
          if (hasYear)
          {
            trackDesc = trackDesc + ", " + metaYear;
          }
        }
        else if (hasYear)
        {
          trackDesc = trackDesc + ", " + metaYear;
        }
      }
      else if (hasArtist)
      {
        trackDesc = trackDesc + metaArtist;
        if (hasYear)
        {
          trackDesc = trackDesc + ", " + metaYear;
        }
      }
      else if (hasYear)
      {
        trackDesc = trackDesc + metaYear;
      }
      if (hasAlbum || hasArtist || hasYear) {
        trackDesc = trackDesc + ")";
      }
      if (audioItem.isWebLink())
      {
        if (trackDesc.length() > 0) {
          trackDesc = trackDesc + " ";
        }
        trackDesc = trackDesc + audioItem.uri;
      }
    }
    else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0))
    {
      trackDesc = audioItem.uri;
    }
    return getString(R.string.listening_to, trackDesc);
  }

  /**
   * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. The code and track
   * index are kept in fields because the dialog callback and onRequestPermissionsResult run later
   * and need them. Both are reset to -1 once the request is settled.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex)
  {
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    // Without the storage permission the sound is only set after a grant arrives.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // After an earlier denial the reason is shown first; only the positive button goes on to the
      // system request, using the stored code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              // Any button other than the positive one drops the pending request.
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio532112.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                return;
              default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        });
        return;
      }
      // The result arrives in onRequestPermissionsResult under the same code, and that method sets
      // the sound using permissionTrackIndex.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    // The permission is already held, so the sound is set at once. Codes outside 1 to 3 only clear
    // the pending fields.
    switch (requestCode)
    {
      case 1:
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Asks the playlist manager to read "Audio532112_playlist.json" subject to the given maximum
   * age. PlaylistManagerReceiver expects the outcome as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.action.LOAD", null, this, Audio532112_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", "Audio532112_playlist.json");
    intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * trackInfo is compared by identity with TrackInfo2.empty(), which marks "no stream data". With
   * stream data, the song title follows the track title after a blank line. Artist, album and year
   * are always cleared, so those dialog sections stay hidden.
   */
  private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
  {
    String shoutcast;
    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      // For example title "Radio" with song title "News" becomes "Radio", a blank line, then
      // "News". An empty song title leaves the plain title.
      trackInfoTitle = trackInfo.getSongTitle().length() > 0
        ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
        : audioItem.title;
      // Five lines: online or offline (status non-zero counts as online), current and reported
      // listeners, peak, maximum, and bitrate, each separated by the platform line separator.
      shoutcast = new StringBuilder()
        .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
        .append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners,
          trackInfo.currentListeners, trackInfo.reportedListeners))
        .append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
        .append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
        .append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
        .toString();
    }
    else
    {
      trackInfoTitle = audioItem.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * Called when a metadata fetch ends; it clears the task and pending item at once. The UI work is
   * posted to the handler so the dialog switch runs on the UI thread: the progress dialog is
   * removed, the fields filled, the scroll reset, and then the info dialog is shown.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(audioItem, trackInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }

  /**
   * SEQUENTIAL resets the drawable and tints it inactive. SHUFFLE keeps the current drawable and
   * tints it active, so the two states differ only by color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      int color;
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveControlColor;
          break;
        case SHUFFLE:
          color = activeControlColor;
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, then stores it
   * under "PLAYLIST_MODE". With shuffle on, the service list is shuffled separately only when it
   * does not share order with ours, so a shared order is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.sharesOrderWith(playlist)))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getPreferencesStore();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so getShuffleMode reads the new value at once.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
   * drawable and differ only by tint, inactive for OFF and active for ALL_TRACKS.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      int color;
      switch (repeatMode)
      {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveControlColor;
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeControlColor;
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = activeControlColor;
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service's mode is set through its own setter and the activity playlist's field directly.
   * The mode is then stored under "REPEAT_MODE", and getRepeatMode reads it back from there.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getPreferencesStore();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * The same click listener handles OK and Cancel, so it must switch on the button id. Back or an
   * outside touch reaches only the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause appears only when playing is true and the
   * service is on this playlist, so a service playing another list shows play here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = false;
    if ((playing) && (isPlayingThisPlaylist())) {
      showPause = true;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Resolves the name through the cache service's path mapping. It returns false when the service
   * is unbound or the name is null or empty.
   */
  private boolean localFileExists(String path)
  {
    return (audioCacheService != null) && (path != null) && (path.length() > 0)
      && (new File(audioCacheService.getCachedFilePath(path)).exists());
  }

  /**
   * Feeds PlaylistAdapter's row status. It returns null while the cache service is not bound.
   */
  @Override
  public CacheItem getCacheItem(String uri)
  {
    return (audioCacheService != null) ? audioCacheService.getItem(uri) : null;
  }

  /**
   * A null value never counts as different, so a live stream without a uri skips the stream fetch.
   */
  private boolean isDifferentHtml(String html)
  {
    return (html != null) && (!html.equals(lastBadHtml));
  }

  /**
   * On API 23 and later, changing system sounds needs the special write-settings grant, which only
   * the system settings page can give. The result comes back in onActivityResult with request code
   * 50, where the pending request resumes.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
  {
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: uri opens the settings page for this app rather than the global list.
            intent.setData(Uri.parse("package:com.mivorio.dev546104.app972790"));
            Audio532112.this.startActivityForResult(intent, 50);
            return;
          default:
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    });
  }

  // hands the given playlist to the audio service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      // Playlist.checkState() is called before any comparison between service and activity
      // playlists.
      if (servicePlaylist != null)
      {
        Playlist.checkState();
        // When the service holds a playlist that is not the activity's current one and also not
        // the same as the new one, the service is left alone and the method returns early.
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is kept while it still points at the service's current item.
          // Otherwise the current item is looked up in the new list, first as an item and then by
          // uri. For example, if that track moved from position 3 to 5, index becomes 5.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null)
            {
              index = newPlaylist.indexOf(currentTrack);
              if (index == -1) {
                index = newPlaylist.indexOf(currentTrack.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or one past the end is not applied, so the new playlist keeps its own
          // current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Carries the service's playback state over, so adapter rows of the new list show the
        // right state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.errorCount = 0;
    }
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A color of -1 means the active color comes from the contrast of the toolbar theme's
   * background; if no theme is found, the previous active color stays. The inactive color is
   * derived from that background and the active color. Transport views get the active color;
   * shuffle and repeat start inactive until the mode icons are updated.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, themeId));
        activeControlColor = color;
      }
    }
    else
    {
      activeControlColor = color;
    }
    inactiveControlColor = activeControlColor;
    int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackgroundColor(this, themeId), activeControlColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(activeControlColor);
    }
    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(activeControlColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(activeControlColor);
    }
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid index, not a live
   * stream, and telephony present when the type is ringtone. Each failure shows a toast and stops.
   * On success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
   */
  private void setAsSound(int trackIndex, int ringtoneType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem audioItem;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        } else {
          audioItem = null;
        }
        if (audioItem != null)
        {
          if (audioItem.trackType.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // The ringtone type is refused on devices without telephony, for example Wi-Fi-only
          // tablets.
          if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev546104.app972790.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev546104.app972790.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev546104.app972790.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * The activity playlist's index moves even when nothing can play yet. Playback starts only when
   * the adapter has an item at that index and the service exists. The service receives the
   * playlist with errors and auto-resume reset, and then a play intent carrying the index.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev546104.app972790.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes the next setTrackTitle look it up again.
      titleView = null;
      // A first play before the connection exists binds with the same intent, and the UI refresh
      // follows in onServiceConnected.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private static String getEventName()
  {
    return EVENT_NAME;
  }

  /**
   * Only the ringtone, notification and alarm types are accepted. Any other value throws, so
   * callers must map request codes first.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int nameId;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(nameId);
  }

  /**
   * statusText is stored even when no view is found, so the text is still saved and restored
   * across recreation.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * A skeleton playlist built from the resource path and the stored modes is placed in the manager
   * before the service is started. The intent passes the resource array ids for files, titles,
   * descriptions and types, and asks for a save once expansion is done. The spinner runs until
   * PLAYLIST_EXPANDED or an expansion error arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532112_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio532112/playlist_972790_546104_532112";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    // The class name is the playlist id; isSamePlaylist checks elsewhere compare playlists of this
    // screen.
    expander.id = getClass().getName();
    Audio532112_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532112_track_files);
    intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532112_track_titles);
    intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532112_track_descriptions);
    intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532112_track_types);
    intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", "Audio532112_playlist.json");
    intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  private void refreshPlaylistView()
  {
    if (playlistView == null) {
      return;
    }
    // Started here because a new playlist needs its cache states checked. It does nothing until
    // the cache service is bound.
    syncCache();
    if (playlistView.getAdapter() == null)
    {
      // The adapter is created once, with the activity as item, menu and cache-status callbacks.
      // Later calls only swap its playlist.
      playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio532112));
      ((PlaylistAdapter) playlistView.getAdapter()).cacheStatusSource = this;
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      // Restores the scroll to the row saved by savePlaybackState under "listIndex", defaulting to
      // the top.
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      // Auto-play fires only when the service is stopped, or paused on another playlist. For
      // example, with the service paused on this same playlist, autoPlayTrack is not played but is
      // still reset to -1, so the paused track is left as it is.
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * A named file shared by every activity that uses this name. It is separate from getPreferences,
   * which is private to this activity class and holds the list position.
   */
  private SharedPreferences getPreferencesStore()
  {
    return getSharedPreferences("com.mivorio.dev546104.app972790.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The stored name is parsed with valueOf, so a value that no longer names a constant throws. The
   * playlist, service and OFF fallbacks apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getPreferencesStore();
    Playlist.RepeatMode repeatMode;
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null)
    {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, using the "PLAYLIST_MODE" key, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getPreferencesStore();
    Playlist.ShuffleMode shuffleMode;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null)
    {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private boolean isPlayingThisPlaylist()
  {
    // True only when the service exists and holds the same playlist as this screen. Broadcast
    // handling, button visibility and prev/next routing depend on it.
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      // The first fully visible row is saved; -1 (no row fully visible) is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Below API 23 the grant is part of the install-time permissions, so the method returns true
   * there.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE means the device has
   * no phone radio.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Expands the refresh item's action view as a spinner. If the menu does not exist yet, the
   * request is remembered and onCreateOptionsMenu starts it.
   */
  private void startRefreshProgress()
  {
    boolean pending;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Also clears the deferred flag, so a menu created later does not start a spinner that is no
   * longer needed.
   */
  private void stopRefreshProgress()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * The seek bar is looked up again on each call. When the service plays this playlist with a
   * track loaded, the bar takes the duration as maximum and the current position, and the
   * one-second poll starts while playing. Otherwise the bar is disabled and zeroed, both times
   * read 0:00, the title shows no_track and the rows are redrawn.
   */
  private void refreshPlaybackUi()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingThisPlaylist()))
      {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded())
        {
          seekBar.setMax(audioService.getDuration());
          // The service's title is used only when no title view is cached or the title is empty or
          // shows no_track, so an error message already shown is kept.
          if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String text;
          if (position != -1)
          {
            seekBar.setProgress(position);
            text = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTimeText(text);
          int duration = audioService.getDuration();
          // A duration of -1 means unknown and shows as 0:00.
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // Reinstalled on every refresh. Only user drags seek, and only while the service is on
        // this playlist; the time label still follows the drag otherwise. A drag to 65000 calls
        // seekTo(65000) and shows TimeFormatter's text for 65000.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = playlistView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The manager reads the playlist from its static slot, so it is placed there before the SAVE
   * request starts.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.action.SAVE", null, this, Audio532112_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", "Audio532112_playlist.json");
    Audio532112_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * The blink is stopped only when the time view has been found. Visibility is then forced back
   * on, because the timer may have left the label hidden.
   */
  private void stopBlinking()
  {
    if ((blinkTimer != null) && (currentTimeView != null))
    {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action and the item id carries the row position, which
   * onContextItemSelected reads back. The groups are: 1 ringtone, 2 notification, 3 alarm, 4
   * share, 6 info, 11 download and play, 12 download, 13 cancel download, 14 play, 16 pause, 17
   * stop, 18 play from start, 19 delete download.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      if (item != null)
      {
        // The download entries follow the track's cache record, the player entries the player.
        CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
        // Without a bound cache service an empty cache item is used, so download entries are based
        // on that item's fields.
        boolean downloading = (cacheItem.status == CacheItem.Status.QUEUED) || (cacheItem.status == CacheItem.Status.DOWNLOADING);
        // "current" means this playlist is in the service, this row is its current index and the
        // service is not stopped; pause, stop and play-from-start depend on it.
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
        if (item.isDownloadable() && !item.trackType.isLiveStream() && !cacheItem.downloaded && !downloading) {
          menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (current && audioService.isPlaying()) {
          menu.add(16, position, 0, R.string.pause);
        } else {
          menu.add(14, position, 0, R.string.play);
        }
        if (current) {
          menu.add(17, position, 0, R.string.stop);
        }
        if (current && !item.trackType.isLiveStream()) {
          menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
        }
        if (cacheItem.downloaded) {
          menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio532112_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Code 50 is the write-settings page. With the grant now present, the pending request continues
   * into the storage-permission step; without it, the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
          setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
        }
      }
      else
      {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands the playlist to the service and starts its current index, or 0 without a playlist.
   * Prev and next go to the service when it plays this playlist; otherwise they only move the
   * activity playlist's cursor and redraw. Shuffle toggles. Repeat cycles OFF to ONE_TRACK to
   * ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev546104.app972790.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        // The player type extra is always 0 here; the playerType field read in onStart is not used
        // for it.
        intent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      switch (getRepeatMode())
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    // -1 marks an item without a row position, so it is left to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Group 6 (track info) skips the switch: it records the item and opens progress dialog 3,
    // whose onPrepareDialog starts the fetch.
    if (groupId != 6)
    {
      Intent shareIntent = null;
      boolean refreshed = false;
      // Inside the inner switch, "break outer" leaves both switches and reaches the final return
      // true. A plain break leaves only the inner switch, runs the analytics lookups and then
      // returns true. Case 11 and play use the plain break.
      outer:
      switch (groupId)
      {
        case 1:
          if (ringtoneEnabled)
          {
            // Sound types need two grants in turn: write-settings first, then storage through
            // setSoundWithPermission.
            if (canWriteSettings())
            {
              setSoundWithPermission(1, itemId);
              return true;
            }
            requestWriteSettingsPermission(1, itemId);
            return true;
          }
          break;
        case 2:
          if (notificationEnabled)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(2, itemId);
              return true;
            }
            requestWriteSettingsPermission(2, itemId);
            return true;
          }
          break;
        case 3:
          if (alarmEnabled)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(3, itemId);
              return true;
            }
            requestWriteSettingsPermission(3, itemId);
            return true;
          }
          break;
        case 4:
          if (shareEnabled)
          {
            if (playlist != null)
            {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null)
              {
                String description = describeTrack(selected);
                // The app-name sentence is used only when describeTrack returns an empty string.
                String shareText = description.length() == 0
                  ? getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameRes))
                  : description;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
              return true;
            }
          }
          break;
        default:
          switch (groupId)
          {
            case 11:
              if (playlist != null)
              {
                AudioItem selected = playlist.getItem(itemId);
                if ((selected != null) && (selected.isDownloadable()) && (!selected.trackType.isLiveStream()))
                {
                  // Each PendingIntent gets a new request code, because PendingIntents that differ
                  // only in extras would otherwise be matched and reused.
                  int requestId = IdGenerator.nextId();
                  Playlist currentPlaylist = playlist;
                  String title = selected.title;
                  Intent playIntent = new Intent("com.mivorio.dev546104.app972790.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev546104.app972790.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  // The play intent carries enough to rebuild the playlist when it fires: the
                  // playlist id, the manager's action prefix, the title, and a nested
                  // PendingIntent that loads the saved JSON file.
                  playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYLIST_MANAGER_PREFIX", Audio532112_PlaylistManager.getActionPrefix());
                  if ((title != null) && (!title.isEmpty())) {
                    playIntent.putExtra("com.mivorio.dev546104.app972790.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio532112_PlaylistManager.createLoadIntent(this, "Audio532112_playlist.json");
                  playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                  if (autoplayIntent != null)
                  {
                    if (audioCacheService != null)
                    {
                      // With the cache service bound, it is called directly; otherwise the same
                      // request goes as a DOWNLOAD intent that starts the service.
                      audioCacheService.downloadItem(selected.uri, false, true, autoplayIntent);
                      break;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev546104.app972790.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.FROM_URI", selected.uri);
                    downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(downloadIntent);
                    break;
                  }
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
                }
              }
              break outer;
            case 12:
              if (playlist != null)
              {
                AudioItem selected = playlist.getItem(itemId);
                if ((selected != null) && (selected.isDownloadable()) && (!selected.trackType.isLiveStream()))
                {
                  if (audioCacheService != null)
                  {
                    audioCacheService.queueDownload(selected.uri);
                    return true;
                  }
                  Intent downloadIntent = new Intent("com.mivorio.dev546104.app972790.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.FROM_URI", selected.uri);
                  downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                  return true;
                }
              }
              break outer;
            case 13:
              if ((playlist != null) && (audioCacheService != null))
              {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                  audioCacheService.cancelDownload(selected.uri);
                  return true;
                }
              }
              break outer;
            case 14:
            case 15:
              playTrackAt(itemId);
              break;
            case 16:
              if ((audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
              {
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
              }
              break outer;
            case 17:
              if ((audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
              {
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
              }
              break outer;
            case 18:
              // For the current track the service seeks to 0 and the stored position is reset. For
              // any other track only the stored position is reset, and only when the cache service
              // is bound. The rows are redrawn when something changed.
              if ((audioService != null) && (playlist != null))
              {
                if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
                {
                  audioService.errorCount = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                    audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                  }
                  refreshed = true;
                }
                else if (audioCacheService != null)
                {
                  audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                  refreshed = true;
                }
                if (refreshed)
                {
                  RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null)
                  {
                    adapter.notifyDataSetChanged();
                    return true;
                  }
                }
              }
              break outer;
            case 19:
              if (playlist != null)
              {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                  if (audioCacheService != null)
                  {
                    audioCacheService.deleteItem(selected.uri);
                    return true;
                  }
                  Intent deleteIntent = new Intent("com.mivorio.dev546104.app972790.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.mivorio.dev546104.app972790.extra.FROM_URI", selected.uri);
                  startService(deleteIntent);
                  return true;
                }
              }
              break outer;
            default:
              return super.onContextItemSelected(menuItem);
          }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
      }
    }
    else if (playlist != null)
    {
      AudioItem selected = playlist.getItem(itemId);
      if (selected != null)
      {
        pendingTrackInfoItem = selected;
        showDialog(3);
      }
    }
    return true;
  }

  /**
   * Builds the controls and the list, restores saved state, reads the auto-play extra and then
   * obtains a playlist. If the manager is idle, an expandable list is loaded through the manager,
   * otherwise it is built straight from resources. If the manager is busy, its broadcast will
   * deliver the playlist, and the spinner is restarted when an expansion is running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio532112_activity_title);
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // The inflated layout keeps its own id.
      controlsStub.setInflatedId(View.NO_ID);
      // A null inflate result hides the stub, so the screen works without transport controls;
      // every control lookup then tolerates null.
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    // Row count changes do not resize the RecyclerView, which lets it skip layout passes.
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    if (appNameRes == -1) {
      appNameRes = ResourceHelper.getAppNameRes(this);
    }
    boolean trackInfoActive;
    if (savedInstanceState != null)
    {
      // trackInfoActive is also set when an info fetch was pending, so the playlist is then loaded
      // with a maximum age of 0.
      trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoActive;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        trackInfoActive = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoActive = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    autoPlayPending = false;
    if (!Audio532112_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio532112_track_types, R.array.Audio532112_track_files);
      if (playlistExpandable)
      {
        refreshActionNeeded = true;
        // A max age of 0 is passed when track info is showing or pending.
        loadPlaylist((!showingTrackInfo) && (!trackInfoActive) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio532112/playlist_972790_546104_532112";
        Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio532112_track_files,
          R.array.Audio532112_track_titles, R.array.Audio532112_track_descriptions, R.array.Audio532112_track_types);
        loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loadedExpander.shuffleMode = getShuffleMode();
        loadedExpander.repeatMode = getRepeatMode();
        loadedExpander.id = getClass().getName();
        playlist = loadedExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // Only a fresh start recomputes the flags; after recreation the saved values stay.
        refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio532112_track_types, R.array.Audio532112_track_files);
      }
      if (Audio532112_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // The volume keys control playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 asks for theme-derived colors; onToolbarSwatchReady can replace them later.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows track info and dialog 3 shows fetch progress. The info dialog's view is kept in
   * trackInfoView, because onPrepareDialog fills it each time the dialog is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog aborts the fetch and forgets the pending item; the dialog
        // is removed only when a task was running.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Share is pinned to the toolbar when enabled, and the refresh item is kept only when the
   * playlist is expandable. A spinner requested before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (refreshActionNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // The metadata task is cancelled so its callback does not reach a destroyed activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
      // The entry only shows a toast here.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before expansion replaces the playlist, so
        // refreshPlaylistView can restore it.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        String text = "";
        // With a loaded track the text comes from the service, for example "Song" plus the track
        // uri when it is a web link. Otherwise it is built from the playlist's current item, and
        // if both give nothing the app name is used.
        if ((audioService != null) && (audioService.isTrackLoaded()))
        {
          String nowPlaying = audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentTrack = audioService.getCurrentItem();
          if ((currentTrack != null) && (currentTrack.isWebLink()))
          {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentTrack.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          text = describeTrack(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
          ? getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameRes))
          : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // handled stays false after the mode changes, so the superclass also gets the item.
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(menuItem)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Runs on every pause, so the list position and playback fields are stored before the activity
    // can be killed.
    savePlaybackState();
    configChanging = false;
  }

  /**
   * Refills dialog 2 from the saved fields each time it is shown. For dialog 3 it starts the fetch
   * suited to the pending track.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section is shown only with non-empty text. fillTrackInfo clears artist, album and
        // year, so after a fresh fetch those sections stay hidden.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Scrolling is posted so it runs after the dialog has laid out its text. It is done
              // only in the description branch, which returns early.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      AudioItem pending = pendingTrackInfoItem;
      if (pending != null)
      {
        if (pending.trackType.isLiveStream())
        {
          // For a live stream whose uri differs from lastBadHtml, a stream metadata fetch starts.
          // Otherwise the dialog opens at once with the empty marker, which fillTrackInfo treats
          // as no stream data.
          if (isDifferentHtml(pending.uri))
          {
            pendingTrackInfoItem = pending;
            TrackInfoActionListener streamCallback = new TrackInfoActionListener(this, pending);
            StreamMetadataTask streamTask = new StreamMetadataTask(streamCallback);
            trackInfoTask = streamTask;
            streamTask.execute(pending.uri);
            return;
          }
          showTrackInfo(pending, TrackInfo2.empty());
          return;
        }
        pendingTrackInfoItem = pending;
        TrackInfoLoadedCallback metadataCallback = new TrackInfoLoadedCallback(this, pending);
        if (pending.isAsset())
        {
          AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
          trackInfoTask = assetTask;
          try
          {
            String uri = pending.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Asset paths are joined with the playlist folder when one is set: folder "music" and
            // uri "a.mp3" give "music/a.mp3".
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(getAssets().openFd(assetPath));
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new ShowTrackInfoRunnable(this, pending));
            }
            return;
          }
        }
        RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataCallback);
        trackInfoTask = remoteTask;
        remoteTask.execute(pending.uri);
        return;
      }
      // The dialog was shown without a pending item, for example after state loss, so the failure
      // path is posted.
      if (handler != null) {
        handler.post(new TrackInfoFailedRunnable(this));
      }
    }
  }

  /**
   * Checks the sub-menu entry that matches the stored mode each time the menu opens. Repeat
   * defaults to "off" when the mode is neither ONE_TRACK nor ALL_TRACKS.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int checkedId = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 are the sound requests from setSoundWithPermission. Other codes go to the
    // superclass. The pending fields are cleared in every case.
    switch (requestCode)
    {
      case 1:
        // An empty grantResults array means the request was interrupted and is treated as a
        // denial.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    // When returning to an expandable playlist: if the manager's last status is EXPANDED, the
    // playlist is expanded again; if it is SAVED, it is reloaded with a one-day maximum age.
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.resetAdState();
      PlaylistStatus status = Audio532112_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration change; onPause resets the flag.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Keys match the reads in onCreate. The scroll offset is taken from the live dialog only while
    // it is showing; otherwise the last known value is saved anyway.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * The playback service is bound only when not already bound or binding. The cache service is
   * bound on every start, matching the unbind on every stop. Each receiver is registered only
   * while its field is null, and onStop nulls it, so each registration is paired with one
   * unregistration.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    // Refreshed on every start, so a preference changed elsewhere takes effect here.
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev546104.app972790.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    if (audioCacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_STATUS_CHANGE);
      filter.addAction(AudioCacheService.ACTION_DELETED);
      filter.addAction(AudioCacheService.ACTION_LOADED);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app972790.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev546104.app972790.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev546104.app972790.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev546104.app972790.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev546104.app972790.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app972790.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev546104.app972790.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Runs even before the connection arrives; with no service it shows the idle, no-track state.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // A save is skipped while the manager is already saving or expanding.
    if ((playlistExpandable) && (!Audio532112_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    unbindService(cacheConnection);
    cacheServiceBound = false;
    // The cache receiver is unregistered without a null check, because onStart registers it on
    // every start.
    localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
    audioCacheServiceReceiver = null;
    // A bind still waiting for its connection is undone too. The next connection restarts the
    // blink of a paused track.
    stopBlinking();
    if ((serviceBound) || (serviceBinding))
    {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping cached views makes the next start look them up again.
    titleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  /**
   * A background of -1 means no swatch color, so the controls keep their background. A control
   * color of -1 makes applyThemeColors fall back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int controlColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(controlColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  // brings the cache states of the playlist's tracks in line with the files on disk and the player
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Assigned before execute. doInBackground reads the activity's playlist and both services from
     * the worker thread.
     */
    Audio532112 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.audioCacheService != null))
      {
        boolean storageReady = DeviceState.isStorageAvailable();
        boolean canDownload = DeviceState.isNetworkAvailable();
        if (activity.audioService != null)
        {
          // When the service plays another list, the empty item stands in as the playing track, so
          // no row counts as playing.
          boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem playingTrack = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem track = activity.playlist.getItem(index);
            if (track != null)
            {
              String uri = track.uri;
              boolean isPlayingTrack = track.isSameAs(playingTrack);
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  // Downloaded but the file is gone, or storage is unavailable: the record is
                  // marked not downloaded.
                  if (!(storageReady && activity.localFileExists(cacheItem.fileName)))
                  {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  if (storageReady && activity.localFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status state = cacheItem.status;
                // A queued item is queued again only when the network is up and the track is still
                // downloadable and not a live stream.
                if (canDownload && state == CacheItem.Status.QUEUED)
                {
                  if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                    activity.audioCacheService.queueDownload(track.uri);
                  }
                }
                else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!playingThis || !isPlayingTrack))
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The playing track gets STREAMING, PLAYING or PAUSED from the service. A stopped
              // service leaves its record as it is.
              if (playingThis && isPlayingTrack)
              {
                AudioCacheService service;
                CacheItem.Status newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.Status.STREAMING;
                  }
                  else
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.Status.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newState = CacheItem.Status.PAUSED;
                }
                service.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a playback service only the file checks run; play states are left unchanged.
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem track = activity.playlist.getItem(index);
            if (track != null)
            {
              String uri = track.uri;
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if (storageReady && activity.localFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if (storageReady && activity.localFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      // The rows are redrawn only when a record changed and the task was not cancelled.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.playlistView != null)
      {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
