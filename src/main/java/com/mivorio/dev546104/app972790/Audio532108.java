/*
 * Shows a track list with a player control bar and drives playback through a bound audio service,
 * while a second bound service keeps a download and cache record for each track. The playlist is
 * built directly from string-array resources, or, when it is expandable, comes from a playlist
 * manager service that loads, expands and saves it and reports back through local broadcasts.
 * onStart binds both services and registers four receivers, and onStop unbinds and unregisters
 * them, so the bindings and receivers exist only between those two calls. When the service already
 * holds the same playlist, the activity adopts or merges it so both sides share one current track.
 * Shuffle and repeat modes, the list scroll position and the track info dialog survive restarts
 * through preferences and the saved-instance bundle.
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
 * The activity listens to its own control buttons and to the playlist adapter. The adapter reports
 * item clicks and context menu requests back to it, and reads each row's cache record through
 * getCacheItem.
 */
public class Audio532108 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.CacheStatusSource {
	private static boolean flagEnabled = true;
	private static MivorioActivity.ThemeChecker navigationHelper = new MivorioActivity.ThemeChecker();
	/**
	 * Holds the toolbar swatch from onToolbarSwatchReady when one is given (not -1), and is used
	 * as the background of the music controls bar.
	 */
	private int swatchColor;
	/**
	 * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
	 * in the bundle and compared with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	/**
	 * Taken from the binder's serviceRef on connect. A disconnect clears only serviceBound, so
	 * code that uses this field tests it for null rather than relying on the flag.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Stays null until cacheConnection connects. Download and delete actions then fall back to
	 * starting AudioCacheService with an intent, and row lookups return no record.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * At most one sync is kept here. startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once by onCreateDialog(2) and filled again by onPrepareDialog each time the dialog
	 * is shown. onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is saved only while the dialog shows, restored
	 * after the description is laid out, and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed dialog 2. A null or empty value hides that field's heading,
	 * divider line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched while progress dialog 3 is up. It is saved as a
	 * parcelable, so a recreated activity restarts the fetch. It is cleared on success, failure
	 * and cancel.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running info fetch. Cancelling dialog 3 cancels it, and showTrackInfo or a failed asset
	 * open drops it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * hasNewHtml treats a stream uri equal to this value as already tried, so dialog 3 shows that
	 * stream's info without a new stream fetch. It is declared volatile and is saved in the
	 * bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports the resources need expanding. The playlist then
	 * arrives through the manager's broadcasts, and onStop asks the manager to save it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean configurationRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is created, and also null when the refresh entry is removed.
	 * startRefreshAnimation defers through refreshAnimating while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A pending request to show the refresh progress. It is set when the menu item does not exist
	 * yet and is honoured in onCreateOptionsMenu. It is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set when the playlist is
	 * expandable.
	 */
	private boolean refreshAvailable;
	/**
	 * True while track info dialog 2 is meant to be visible. Its OK and cancel handlers clear it,
	 * and onCreate uses it to avoid the one-day load age while the dialog is being restored.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheController cacheController;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app name resource has not been looked up yet. onCreate fills it once, and the
	 * share fallbacks use it.
	 */
	int appNameRes = -1;
	/**
	 * A sound request (1 ringtone, 2 notification, 3 alarm) and the row it was for. Both are held
	 * across the write-settings screen and the storage permission prompt. -1 means none, and every
	 * end of that flow resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected, so onStart and
	 * playTrackAt never bind twice. onStop unbinds when either flag is set, because a binding
	 * still in progress also needs unbindService.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These switches decide which sound and share entries the row context menu offers and whether
	 * a chosen entry acts. The options menu keeps or removes its share item by shareMenuEnabled.
	 */
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so its posted runnables run on the main thread. Dialog changes
	 * from the info callbacks are sent through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever
	 * of onServiceConnected or refreshPlaylistView sees it first with both a playlist and a
	 * service uses it once and resets it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Binding to AudioService both starts the service if needed and gives this activity direct
	 * calls into it. Play, pause and stop still go through startService intents.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// On connect the UI is refreshed, then the playlists are reconciled. If the service holds
		// a non-empty playlist with the same identity, the activity adopts the service's object so
		// both share one current index. If the service holds none, or an empty one, the activity's
		// playlist is handed over. A different playlist in the service is left alone. Any pending
		// autoplay runs last, because nothing could play before the service existed.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio532108.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio532108.this.serviceBound = true;
			Audio532108.this.updatePlayerUi();
			if(Audio532108.this.audioService != null && Audio532108.this.isPlayingCurrentPlaylist() && Audio532108.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio532108.this.startBlinking();
			}

			if(Audio532108.this.playlist != null && Audio532108.this.audioService != null) {
				Playlist servicePlaylist = Audio532108.this.audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(Audio532108.this.playlist.isSamePlaylist(servicePlaylist)) {
						// The adapter is switched too, so its rows reflect the service's current
						// track and state rather than the discarded local copy.
						Audio532108.this.playlist = servicePlaylist;
						Audio532108.this.audioService.errorCount = 0;
						Audio532108.this.audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio532108.this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service gets errorCount reset and auto resume turned off with each
					// hand-over, as in playTrackAt and the pause, stop and restart context
					// actions.
					Audio532108.this.audioService.setPlaylist(Audio532108.this.playlist);
					Audio532108.this.audioService.errorCount = 0;
					Audio532108.this.audioService.setAutoResume(false);
				}

				// An explicit autoplay track wins over autoPlayPending. Both are cleared so the
				// start happens only once per launch.
				if(Audio532108.this.autoPlayTrack >= 0) {
					Audio532108.this.playTrackAt(Audio532108.this.autoPlayTrack);
					Audio532108.this.autoPlayTrack = -1;
					Audio532108.this.autoPlayPending = false;
				} else if(Audio532108.this.autoPlayPending) {
					Audio532108.this.playTrackAt(0);
					Audio532108.this.autoPlayPending = false;
				}
			}

			Audio532108.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here. audioService still points at the old instance, and
			// isPlayingCurrentPlaylist keeps working with it.
			Audio532108.this.serviceBound = false;
		}
	};
	/**
	 * On connect the cache service is given one cache file as current and merges a second,
	 * screen-named file into it. A sync then reconciles the rows with the files on disk. On
	 * disconnect the controller reference is dropped as well.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio532108.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Audio532108.this.cacheBound = true;
			Audio532108.this.cacheService.setCurrentFile("audio_cache.dat");
			Audio532108.this.cacheService.loadAndMerge("Audio532108_cache.dat");
			Audio532108.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio532108.this.cacheBound = false;
			Audio532108.this.cacheController = null;
		}
	};
	// Blinks the current time while playback is paused
	private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(Audio532108.this.currentTimeView != null) {
				// INVISIBLE keeps the view's space, so the controls do not shift while blinking.
				int visibility = Audio532108.this.blinkOn ? View.VISIBLE : View.INVISIBLE;
				Audio532108.this.currentTimeView.setVisibility(visibility);
				Audio532108.this.blinkOn = !Audio532108.this.blinkOn;
			}
		}
	});
	/**
	 * Polls the service once a second while a track plays and reschedules itself only while
	 * isPlaying stays true, so it stops on its own after a pause or stop. updatePlayerUi posts it
	 * again when playback resumes.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if(Audio532108.this.audioService != null && Audio532108.this.seekBar != null) {
				int position = Audio532108.this.audioService.getCurrentPosition();
				if(position != -1) {
					Audio532108.this.seekBar.setProgress(position);
					Audio532108.this.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					// The -1 position is passed on as is; ProgressBar clamps progress to its
					// range, so the bar shows 0.
					Audio532108.this.seekBar.setProgress(position);
					Audio532108.this.setCurrentTimeText("0:00");
				}

				if(Audio532108.this.audioService.isPlaying()) {
					Audio532108.this.seekBar.postDelayed(Audio532108.this.progressRunnable, 1000L);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio532108_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	/**
	 * Inflates the controls stub and wires the buttons, sets up the list, restores bundle state,
	 * and reads the autoplay extra. It then obtains the playlist in one of three ways: wait for a
	 * manager that is already busy, ask the manager to load, or build the playlist from resources
	 * at once.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcaster = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio532108_activity_title);
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id from their own layout instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// The list's own size does not depend on its rows, which lets RecyclerView skip a relayout
		// of the whole list when rows change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if(this.appNameRes == -1) {
			this.appNameRes = ResourceHelper.getAppNameRes(this);
		}

		// True when the track info dialog was open or an info fetch was under way. In either case
		// the load request passes 0 as the maximum age instead of DAY_IN_MILLIS.
		boolean restoringTrackInfo;
		if(bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingAudioItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if(this.pendingAudioItem != null) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			// Restoring refreshAnimating lets onCreateOptionsMenu restart the progress indicator
			// of an expansion begun before recreation.
			this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshAvailable = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = this.getIntent();
		if(intent != null) {
			// A missing extra yields -1, which means no autoplay.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		this.autoPlayPending = false;
		// If the manager is already loading or expanding, its later broadcast delivers the
		// playlist. Here the refresh flags are set only on a fresh start, because a recreated
		// activity keeps its saved ones.
		if(!Audio532108_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio532108_track_types, R.array.Audio532108_track_files);
			if(this.playlistExpandable) {
				this.refreshAvailable = true;
				this.requestPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio532108/playlist_972790_546104_532108";
				// The playlist is built from the files, titles, descriptions and track type
				// resource arrays, then given the saved shuffle and repeat modes.
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio532108_track_files, R.array.Audio532108_track_titles, R.array.Audio532108_track_descriptions, R.array.Audio532108_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = this.getShuffleMode();
				loaded.repeatMode = this.getRepeatMode();
				// The id is the class name, as it is in openPlaylistExpand, so playlists from both
				// build paths carry the same id.
				loaded.id = this.getClass().getName();
				this.playlist = loaded.build();
				this.refreshPlaylistView();
			}
		} else {
			if(bundle == null) {
				this.refreshAvailable = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio532108_track_types, R.array.Audio532108_track_files);
			}

			if(Audio532108_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// The volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			this.lastRotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarColors derive the colors from the toolbar theme, until a
		// swatch arrives through onToolbarSwatchReady.
		this.applyToolbarColors(-1);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, starts a cache sync, and
	 * restores the saved scroll row. It then runs a pending autoplay if the service is stopped, or
	 * paused on another playlist. Playback already under way, or this playlist's own paused track,
	 * is never interrupted.
	 */
	private void refreshPlaylistView() {
		if(this.recyclerView == null) {
			return;
		}

		if(this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio532108));
			((PlaylistAdapter)this.recyclerView.getAdapter()).cacheStatusSource = this;
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.startCacheSync();
		// Scroll and playback state go to the activity's own preferences, while shuffle and repeat
		// modes use the named file from getPrefs. Both savePlaybackState and this method use the
		// listIndex key.
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// Example: with autoPlayTrack 2 and the service playing another playlist, neither stopped
		// nor paused holds, so nothing starts, yet autoPlayTrack is still reset.
		if(this.playlist != null && this.audioService != null) {
			if(this.autoPlayTrack >= 0) {
				boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
					this.playTrackAt(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				if(!this.autoPlayPending) {
					return;
				}

				boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
					this.playTrackAt(0);
				}
			}

			this.autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes are stored in this fixed-name file under PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev546104.app972790.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * When a preferences object exists, the stored name or OFF is returned, so the playlist,
	 * service and OFF fallbacks run only without preferences. A stored name that is not a
	 * RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = this.getPrefs();
		Playlist.RepeatMode repeatMode;
		if(preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}

		if(repeatMode == null) {
			if(this.playlist != null) {
				return this.playlist.repeatMode;
			}

			if(this.audioService != null) {
				return this.audioService.getRepeatMode();
			}

			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Follows the same order as getRepeatMode, with SEQUENTIAL as the default. An unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = this.getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if(preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}

		if(shuffleMode == null) {
			if(this.playlist != null) {
				return this.playlist.shuffleMode;
			}

			if(this.audioService != null) {
				return this.audioService.getShuffleMode();
			}

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Records the first fully visible row for the next refreshPlaylistView, plus the playlist's
	 * state and current index. It runs from onPause and before a manual refresh.
	 */
	private void savePlaybackState() {
		if(this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 comes back when no row is fully visible, for example with an empty list, so the
			// saved scroll falls back to the top.
			if(firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisible);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// goes further into pausing.
					editor.commit();
				}
			}
		}
	}

	/**
	 * This compares playlist identity, not playback. It is true while the service holds this
	 * playlist, even when that playlist is stopped or paused.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 no runtime grant exists for writing system settings, so the sound setters
	 * proceed directly.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view to show progress. Without the item it sets
	 * refreshAnimating, which onCreateOptionsMenu turns into this same call.
	 */
	private void startRefreshAnimation() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshAnimating = false;
		} else {
			this.refreshAnimating = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
	 * restart a finished animation.
	 */
	private void stopRefreshAnimation() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshAnimating = false;
	}

	/**
	 * Returns false for a null uri or one equal to lastBadHtml; in both cases dialog 3 shows the
	 * info without starting a stream fetch. Example: with lastBadHtml null, any non-null uri
	 * returns true.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Reconciles the rows with the cache once the cache service is bound and a playlist is there;
	 * a sync still running is cancelled first.
	 */
	private void startCacheSync() {
		if(this.cacheService != null && this.playlist != null) {
			if(this.cacheSyncTask != null) {
				this.cacheSyncTask.cancel(true);
			}

			// A fresh task is created each time because an AsyncTask instance can be executed only
			// once.
			this.cacheSyncTask = new CacheSyncTask();
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}

	/** What the cache says of a track, for its row. */
	@Override
	public CacheItem getCacheItem(String uri) {
		// Returns null while the cache service is unbound, so rows have no record to show then.
		return this.cacheService != null ? this.cacheService.getItem(uri) : null;
	}

	/**
	 * Returns false for a null or empty file name and while unbound. CacheSyncTask calls it from
	 * its background thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * The index is set on the activity's playlist even when nothing can play, so a later play
	 * button press, which sends getCurrentIndex, starts this row. With a service and an existing
	 * row, the playlist is handed over and the service is started with the play action and the
	 * TRACK_INDEX extra.
	 */
	private void playTrackAt(int index) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.errorCount = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev546104.app972790.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes the next updatePlayerUi replace the title with
			// the service's now-playing text.
			this.titleView = null;
			// Without a binding yet, the service is bound with the same intent. onServiceConnected
			// then refreshes the UI; here serviceBinding stops onStart from binding a second time.
			if(!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.updatePlayerUi();
		}
	}

	/**
	 * A swatch of -1 leaves the controls bar background unchanged, and the text color is still
	 * applied through applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if(swatch != -1) {
			this.swatchColor = swatch;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(this.swatchColor);
			}
		}

		this.applyToolbarColors(textColor);
	}

	/**
	 * Every key written here is read back under the same name in onCreate. Renaming one on only
	 * one side silently loses that value.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if(this.pendingAudioItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingAudioItem);
		}

		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll is read from the live dialog only while it shows. Otherwise TrackInfoScrollY
		// is not stored, and onCreate falls back to 0.
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", this.refreshAvailable);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, and
	 * cancels the cache sync. It unbinds both services and unregisters the receivers, clearing
	 * each field so onStart registers a fresh one.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(this.playlistExpandable && !Audio532108_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// A bind still waiting for its connection is undone too. The next connection restarts the
		// blink of a paused track.
		this.hideBufferingIndicator();
		if(this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		// Unbound without a check because onStart binds the cache service on every start.
		this.unbindService(this.cacheConnection);
		this.cacheBound = false;
		if(this.cacheServiceReceiver != null) {
			this.localBroadcaster.unregisterReceiver(this.cacheServiceReceiver);
			this.cacheServiceReceiver = null;
		}

		if(this.audioServiceReceiver != null) {
			this.localBroadcaster.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.setRingtoneReceiver != null) {
			this.localBroadcaster.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if(this.playlistManagerReceiver != null) {
			this.localBroadcaster.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping these views makes setTrackTitle and updatePlayerUi look them up again on the
		// next start.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * Reads the player type preference into streamMode and binds the player service unless a
	 * binding exists or is in progress. It binds the cache service, registers a receiver for each
	 * of the cache, player, ringtone and playlist manager broadcasts, and refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.streamMode = PodcastPreferences.getPlayerType(this);
		// The START intent carries PLAYER_TYPE 0, the same value the play intents in this class
		// send.
		if(!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev546104.app972790.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created only when its field is null, matching onStop, which unregisters
		// and nulls them.
		if(this.cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_STATUS_CHANGE);
			filter.addAction(AudioCacheService.ACTION_DELETED);
			filter.addAction(AudioCacheService.ACTION_LOADED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheServiceReceiver = new AudioCacheServiceReceiver();
			this.localBroadcaster.registerReceiver(this.cacheServiceReceiver, filter);
		}

		if(this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app972790.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app972790.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app972790.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app972790.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app972790.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.localBroadcaster.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if(this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app972790.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app972790.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null) {
				this.localBroadcaster.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if(this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null) {
				this.localBroadcaster.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects on a first start, so the controls first show the idle
		// state; onServiceConnected calls this again.
		this.updatePlayerUi();
	}

	/**
	 * Does nothing without a seek bar in the layout. While the service holds this playlist it
	 * enables seeking, fills duration, position and title from a loaded track, and starts the
	 * one-second ticker if playing. Otherwise it resets everything to the no_track idle state and
	 * redraws the rows.
	 */
	private void updatePlayerUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.isTrackLoaded()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The now-playing text replaces the title only if no title view is cached yet,
					// there is no status text, or the status is no_track. Any other text already
					// shown is kept.
					if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					String positionText;
					// A position or duration of -1 is shown as "0:00". Example: position 65000
					// would go through TimeFormatter.format, and -1 shows "0:00" with the bar at
					// 0.
					if(position != -1) {
						this.seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}

					this.setCurrentTimeText(positionText);
					int duration = this.audioService.getDuration();
					this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// The listener is reinstalled on each call. A drag seeks only while the service
				// still holds this playlist, but the time label follows the thumb either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if(fromUser && Audio532108.this.audioService != null) {
							if(Audio532108.this.isPlayingCurrentPlaylist()) {
								Audio532108.this.audioService.seekTo(progress);
							}

							Audio532108.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}

			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.hideBufferingIndicator();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Exactly one of play and pause stays visible. Pause shows only when playing is true and the
	 * service holds this playlist; for example, the service playing another playlist leaves play
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && this.isPlayingCurrentPlaylist();
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}

			this.pauseButton.setVisibility(View.GONE);
		}
	}

	private void resetProgress() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * These setters cache the view on first lookup and skip silently when the layout has no such
	 * view. onStop drops the cached seek bar and title view but keeps the time views.
	 */
	private void setCurrentTimeText(String text) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so saved state and the no_track
	 * comparisons still see the latest text.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if(this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * Request code 50 returns from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed, the stored sound request is
	 * retried; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the write settings screen
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
					this.setSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The share item is forced onto the action bar with its own icon. The refresh item is kept
	 * only when refreshAvailable is set, and it is remembered so a deferred progress animation can
	 * start on it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if(this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(this.refreshAvailable) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.refreshAnimating) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Saves the scroll row and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.configurationRetained = false;
	}

	/**
	 * For an expandable playlist, asks the manager for its status. EXPANDED starts a new
	 * expansion, and SAVED reloads the saved file with a one-day maximum age. Other statuses
	 * change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AdHelper.resetAdState();
			PlaylistStatus status = Audio532108_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.openPlaylistExpand();
				return;
			}

			if(status == PlaylistStatus.SAVED) {
				this.requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds a playlist shell with path, modes and class-name id and stores it as the manager's
	 * current playlist. It then asks the manager to expand it from the four resource arrays and
	 * save the result to the json file. The progress shown here stops on PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void openPlaylistExpand() {
		Intent intent = new Intent("com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio532108_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio532108/playlist_972790_546104_532108";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.id = this.getClass().getName();
		// The manager reads the playlist from this shared slot rather than from the intent, so it
		// must be set before startService.
		Audio532108_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532108_track_files);
		intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532108_track_titles);
		intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532108_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532108_track_types);
		intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", "Audio532108_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * The playlist goes through the manager's shared slot before the SAVE intent is sent, so the
	 * save writes this activity's current list.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.action.SAVE", null, this, Audio532108_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", "Audio532108_playlist.json");
		Audio532108_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the receiver
	 * turns into a fresh expansion. maxAgeMillis is passed on unchanged as the MAX_AGE_MILLISECS
	 * extra.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.action.LOAD", null, this, Audio532108_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", "Audio532108_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Handles menu ids and passes unhandled ones to the base class. Repeat choices need a
	 * playlist, refresh saves the scroll row before expanding, and stop sends the service's stop
	 * action when a service is known.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
		// This entry always answers with the no_current_track toast and never scrolls the list.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			this.savePlaybackState();
			this.openPlaylistExpand();
			getEventKey();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if(this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if(this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		// Share text comes from the service's now-playing text, with the uri added for web links.
		// Without a loaded track it comes from describeTrack on the current row, and when still
		// empty from the app name. Example: now-playing "Song A" on a web link with uri "u" gives
		// listening_to formatted with "Song A", then a space and "u".
		case R.id.share: {
			String shareText = "";
			if(this.audioService != null && this.audioService.isTrackLoaded()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if(currentItem != null && currentItem.isWebLink()) {
					if(shareText.length() > 0) {
						shareText = shareText + " ";
					}

					shareText = shareText + currentItem.uri;
				}
			} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareText = this.describeTrack(this.playlist.getCurrentItem());
			}

			String text = shareText.length() == 0 ? this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.appNameRes)) : shareText;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			this.startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if(this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Group ids are the ones onCreateItemContextMenu adds, and the item id is the row position.
	 * Groups 1 to 3 set a sound through the write-settings check, 4 shares, and 6 opens track
	 * info. 11 downloads and plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16
	 * pauses, 17 stops, 18 restarts, and 19 deletes the download. An item id of -1 and unknown
	 * groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if(itemId != -1) {
			int groupId = menuItem.getGroupId();
			// Group 6, track info, is taken by the else branch below; all other groups go through
			// the switch.
			if(groupId != 6) {
				Intent shareIntent = null;
				boolean updated = false;
				// break outer leaves both switches and reaches the final return true. A plain
				// break inside the inner switch reaches the return true just after that switch
				// instead.
				outer:
				switch(groupId) {
				case 1:
					if(this.contextRingtoneEnabled) {
						if(this.canWriteSettings()) {
							this.setSoundWithPermission(1, itemId);
							return true;
						}

						this.requestWriteSettingsPermission(1, itemId);
						return true;
					}
					break;
				case 2:
					if(this.contextNotificationEnabled) {
						if(this.canWriteSettings()) {
							this.setSoundWithPermission(2, itemId);
							return true;
						}

						this.requestWriteSettingsPermission(2, itemId);
						return true;
					}
					break;
				case 3:
					if(this.contextAlarmEnabled) {
						if(this.canWriteSettings()) {
							this.setSoundWithPermission(3, itemId);
							return true;
						}

						this.requestWriteSettingsPermission(3, itemId);
						return true;
					}
					break;
				case 4:
					if(this.contextShareEnabled) {
						if(this.playlist != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if(item != null) {
								String description = this.describeTrack(item);
								String text = description.length() == 0 ? this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.appNameRes)) : description;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(shareIntent != null) {
							this.startActivity(shareIntent);
							return true;
						}
					}
					break;
				default: {
					Intent intent;
					switch(groupId) {
					case 11:
						if(this.playlist != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if(item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
								// The play request is packed into an immutable PendingIntent
								// handed to the download, so playback can start once the file is
								// ready. Separate ids from IdGenerator give the play and load
								// PendingIntents distinct request codes, since PendingIntents that
								// differ only in extras would be treated as one.
								int requestCode = IdGenerator.nextId();
								Playlist currentPlaylist = this.playlist;
								String title = item.title;
								Intent playIntent = new Intent("com.mivorio.dev546104.app972790.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev546104.app972790.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYER_TYPE", 0);
								if(currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYLIST_ID", currentPlaylist.id);
								}

								playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYLIST_MANAGER_PREFIX", Audio532108_PlaylistManager.getActionPrefix());
								if(title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev546104.app972790.extra.TITLE", title);
								}

								Intent loadIntent = Audio532108_PlaylistManager.createLoadIntent(this, "Audio532108_playlist.json");
								playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
								if(playPendingIntent != null) {
									// A bound cache service takes the download directly; otherwise
									// AudioCacheService is started with a DOWNLOAD intent carrying
									// the same autoplay PendingIntent.
									if(this.cacheService != null) {
										this.cacheService.downloadItem(item.uri, false, true, playPendingIntent);
										break;
									}

									Intent downloadIntent = new Intent("com.mivorio.dev546104.app972790.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.AUTOPLAY_INTENT", playPendingIntent);
									this.startService(downloadIntent);
									break;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break outer;
					// The same checks as download-and-play apply, but the download is only queued,
					// with AUTOPLAY false when sent as an intent.
					case 12:
						if(this.playlist != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if(item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
								if(this.cacheService != null) {
									this.cacheService.queueDownload(item.uri);
									return true;
								}

								intent = new Intent("com.mivorio.dev546104.app972790.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev546104.app972790.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev546104.app972790.extra.AUTOPLAY", false);
								this.startService(intent);
								return true;
							}
						}
						break outer;
					case 13:
						if(this.playlist != null && this.cacheService != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if(item != null) {
								this.cacheService.cancelDownload(item.uri);
								return true;
							}
						}
						break outer;
					case 14:
					case 15:
						this.playTrackAt(itemId);
						break;
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds. Otherwise nothing is sent, yet the menu selection still
					// counts as handled.
					case 16:
						if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.errorCount = 0;
							this.audioService.setAutoResume(false);
							intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.startService(intent);
							return true;
						}
						break outer;
					case 17:
						if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.errorCount = 0;
							this.audioService.setAutoResume(false);
							intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.startService(intent);
							return true;
						}
						break outer;
					// For the current track the service seeks to 0 and the stored cache position
					// is reset. For another row only the stored cache position is set to 0. The
					// rows are redrawn only when something changed.
					case 18:
						if(this.audioService != null && this.playlist != null) {
							if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								this.audioService.errorCount = 0;
								this.audioService.setAutoResume(false);
								this.audioService.seekTo(0);
								if(this.cacheService != null) {
									this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
								}

								updated = true;
							} else if(this.cacheService != null) {
								this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
								updated = true;
							}

							if(updated) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if(adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break outer;
					case 19:
						if(this.playlist != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if(item != null) {
								if(this.cacheService != null) {
									this.cacheService.deleteItem(item.uri);
									return true;
								}

								intent = new Intent("com.mivorio.dev546104.app972790.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev546104.app972790.extra.FROM_URI", item.uri);
								this.startService(intent);
								return true;
							}
						}
						break outer;
					default:
						return super.onContextItemSelected(menuItem);
					}

					getEventKey();
					this.getActivityTitleForAnalytics();
					return true;
				}
				}
			} else if(this.playlist != null) {
				// The item is kept for onPrepareDialog(3), which starts the matching info fetch
				// behind the progress dialog.
				AudioItem item = this.playlist.getItem(itemId);
				if(item != null) {
					this.pendingAudioItem = item;
					this.showDialog(3);
				}
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Uses the activity's managed dialogs, which it shows again after recreation. Dialog 2 holds
	 * track info, and closing it by OK or cancel clears showingTrackInfo. Dialog 3 is the fetch
	 * progress; cancelling it stops the fetch and removes the dialog, so the next showDialog(3)
	 * builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 2:
			// The view is inflated once per dialog instance and kept, so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					Audio532108.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio532108.this.showingTrackInfo = false;
				}
			}).create();
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if(Audio532108.this.metadataTask != null) {
						Audio532108.this.metadataTask.cancel(true);
						Audio532108.this.metadataTask = null;
						Audio532108.this.pendingAudioItem = null;
						Audio532108.this.removeDialog(3);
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
	 * For dialog 2 each optional field shows its heading, line and text only when non-empty, and
	 * the title falls back to track_has_no_title. For dialog 3 it starts the fetch that suits the
	 * pending item: stream metadata, an asset file descriptor, or a remote uri. Without a pending
	 * item the dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			if(this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out the
						// description; an earlier scrollTo could be cut short by a
						// not-yet-measured content height. Only this branch restores the scroll,
						// so without a description the dialog opens at the top.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio532108.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// Runs again whenever the activity re-shows dialog 3 after recreation. With the
			// pending item restored from the bundle, the fetch starts over.
			final AudioItem item = this.pendingAudioItem;
			if(item != null) {
				// A live stream whose uri hasNewHtml rejects skips the fetch and posts the info
				// display straight away.
				if(item.trackType.isLiveStream()) {
					if(this.hasNewHtml(item.uri)) {
						this.pendingAudioItem = item;
						StreamMetadataTask streamTask = new StreamMetadataTask(new Audio532108TrackInfoActionListener(this, item));
						this.metadataTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}

					this.handler.post(new Audio532108ShowTrackInfoRunnable(this, item));
					return;
				}

				this.pendingAudioItem = item;
				TrackInfoCallback callbacks = new Audio532108TrackInfoLoadedCallback(this, item);
				if(item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
					this.metadataTask = assetTask;
					try {
						String uri = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A null or
						// empty folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd throws for a missing asset and for one stored compressed; either
						// way the catch closes the progress dialog with a toast.
						assetTask.execute(this.getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.metadataTask = null;
						this.pendingAudioItem = null;
						if(this.handler != null) {
							this.handler.post(new Audio532108UnableToGetTrackInfoRunnable(this));
						}
						return;
					}
				}

				// Items that are neither streams nor assets are fetched from their uri by a remote
				// task with the same callbacks.
				RemoteMetadataTask remoteTask = new RemoteMetadataTask(callbacks);
				this.metadataTask = remoteTask;
				remoteTask.execute(item.uri);
				return;
			}

			// Removal is posted, so it runs after this prepare call has returned.
			if(this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio532108.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Only a result other than the empty instance, compared by identity, adds stream details. The
	 * title becomes the item title, two line separators and the song title, when one exists. The
	 * shoutcast field gets five lines: online or offline (status 0 is offline), current and
	 * reported listeners, peak, max and bitrate. Artist, album and year are emptied so their rows
	 * hide.
	 */
	private void fillStreamInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		if(info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
				.append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
				.append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.reportedListeners)).append(separator)
				.append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
				.append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
				.append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}

		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Drops the fetch state at once. On the handler's thread it then replaces progress dialog 3
	 * with info dialog 2, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		this.metadataTask = null;
		this.pendingAudioItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio532108.this.removeDialog(3);
					Audio532108.this.fillStreamInfo(item, info);
					Audio532108.this.trackInfoScrollY = 0;
					Audio532108.this.showingTrackInfo = true;
					Audio532108.this.showDialog(2);
				}
			});
		}
	}

	/**
	 * Stores the pending request first so onActivityResult can retry it. OK opens the system
	 * write-settings screen for this app with request code 50; any other button or a cancel drops
	 * the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				// Any button other than the positive one drops the pending request.
				case DialogInterface.BUTTON_NEGATIVE:
					Audio532108.this.pendingRequestCode = -1;
					Audio532108.this.pendingItemIndex = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev546104.app972790"));
					Audio532108.this.startActivityForResult(intent, 50);
					return;
				}
				default:
					Audio532108.this.pendingRequestCode = -1;
					Audio532108.this.pendingItemIndex = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio532108.this.pendingRequestCode = -1;
				Audio532108.this.pendingItemIndex = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons, so callers switch on the button constant they receive.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Example: title "T", artist "A", album empty, year "1999" gives "T (A, 1999)". A web link
	 * adds a space and its uri, and an item without a title falls back to its uri. The result is
	 * always wrapped in the listening_to string, even for a null item.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if(hasArtist) {
						text = text + artist;
						if(hasAlbum) {
							text = text + ", " + album;
						}

						if(hasYear) {
							text = text + ", " + year;
						}
					} else if(hasAlbum) {
						text = text + album;
						if(hasYear) {
							text = text + ", " + year;
						}
					} else if(hasYear) {
						text = text + year;
					}

					title = text + ")";
				}

				// A web link's uri follows the title after one space; other items yield just the
				// title text.
				description = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, description);
	}

	/**
	 * Pushes the mode to the service and the playlist, retints the indicator and stores the name
	 * under REPEAT_MODE. A toast appears only for a non-empty message, so menu choices, which pass
	 * null, stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = this.getPrefs();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * SHUFFLE reshuffles the activity's playlist, and the service's playlist gets the same mode.
	 * It is reshuffled too unless sharesOrderWith reports it already shares order with the
	 * activity's playlist. The name is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if(this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.sharesOrderWith(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = this.getPrefs();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Both modes come through the getters, so stored preferences win over the playlist's own
	 * fields.
	 */
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * SHUFFLE keeps the current icon tinted with the active color; SEQUENTIAL and any other value
	 * reset the icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(button != null) {
			int color;
			switch(shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.inactiveColor;
				break;
			case SHUFFLE:
				color = this.activeColor;
				break;
			default:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with the active
	 * color, and OFF with the inactive one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(view != null) {
			int color;
			switch(repeatMode) {
			case OFF:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.inactiveColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.activeColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = this.activeColor;
				break;
			default:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Records the request, then checks external storage write permission. Without it, either a
	 * rationale dialog or a direct request follows, using the sound code 1 to 3 as the request
	 * code so onRequestPermissionsResult can map it back. With permission the sound is set now and
	 * the pending request cleared.
	 */
	private void setSoundWithPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Audio532108.this.pendingRequestCode = -1;
							Audio532108.this.pendingItemIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio532108.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio532108.this.pendingRequestCode);
							return;
						default:
							Audio532108.this.pendingRequestCode = -1;
							Audio532108.this.pendingItemIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio532108.this.pendingRequestCode = -1;
						Audio532108.this.pendingItemIndex = -1;
					}
				});
				return;
			}

			// The request code doubles as the sound type here, so 1, 2 and 3 must not be reused
			// for other permission requests.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
		switch(requestCode) {
		case 1:
			this.setMediaAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			this.setMediaAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			this.setMediaAs(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Starts the blink timer whose ticks toggle the current time view.
	 */
	private void startBlinking() {
		if(this.progressTicker != null) {
			this.progressTicker.start();
		}
	}

	/**
	 * Stops the blink and forces the time visible, since the last tick may have hidden it. It does
	 * nothing until the time view has been looked up.
	 */
	private void hideBufferingIndicator() {
		if(this.progressTicker != null && this.currentTimeView != null) {
			this.progressTicker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Play hands the playlist to the service and starts its current row. Previous and next go to
	 * the service while it holds this playlist; otherwise they move the local index and redraw.
	 * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.errorCount = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Without a playlist the service is asked for row 0.
					intent.putExtra("com.mivorio.dev546104.app972790.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventKey();
					this.getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// Previous and next test isPlayingCurrentPlaylist, which only holds with a
				// non-null service, so the service call below has one.
				if(this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				switch(this.getRepeatMode()) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					return;
				default:
					return;
				}
			}
		}
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for ringtones, that the device has telephony. Each failure
	 * shows a toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder
	 * and the sound type.
	 */
	private void setMediaAs(int itemIndex, int ringtoneType) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(this.playlist != null) {
				AudioItem item;
				if(this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				} else {
					item = null;
				}

				if(item != null) {
					if(item.trackType.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev546104.app972790.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev546104.app972790.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.mivorio.dev546104.app972790.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Names the sound type in the failure toasts of setMediaAs.
	 */
	private String getSoundLabel(int ringtoneType) {
		int labelId;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			// Only these three types have labels; any other type throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return this.getString(labelId);
	}

	/**
	 * Rechecks the radio items each time the menu opens. Any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch(this.getRepeatMode()) {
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
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setSoundWithPermission and act on pendingItemIndex. Any other code
	 * goes to the base class, and the pending request is cleared after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			// An empty result array, as from an interrupted request, counts as a denial.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setMediaAs(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setMediaAs(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setMediaAs(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				// One toast is reused, so quick toggles replace its text instead of queueing
				// toasts.
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A negative position, such as a row that is no longer bound, is ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if(position < 0) {
			return;
		}

		this.playTrackAt(position);
		getEventKey();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Entries are added with the action as group id and the row position as item id, which
	 * onContextItemSelected reads back. Example: a downloadable, non-live, not yet downloaded row
	 * that is currently playing gets info, sound and share entries, then download-and-play,
	 * download, pause, stop and play-from-start.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.contextRingtoneEnabled && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.contextNotificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.contextAlarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.contextShareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			if(item != null) {
				// The download entries follow the track's cache record, the player entries the player.
				CacheItem cacheItem = this.cacheService != null ? this.cacheService.getItem(item.uri) : CacheItem.empty();
				boolean downloading = cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING;
				// A row counts as current only when the service holds this playlist, the row is
				// its current index and the service is not stopped.
				boolean current = this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position) && !this.audioService.isStopped();
				// Download entries are offered only for downloadable, non-live tracks that are
				// neither downloaded nor queued or downloading.
				if(item.isDownloadable() && !item.trackType.isLiveStream() && !cacheItem.downloaded && !downloading) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}

				if(downloading) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}

				// Pause replaces play only when the current row is actually playing; a paused
				// current row offers play.
				if(current && this.audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.pause);
				} else {
					menu.add(14, position, 0, R.string.play);
				}

				if(current) {
					menu.add(17, position, 0, R.string.stop);
				}

				if(current && !item.trackType.isLiveStream()) {
					menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
				}

				if(cacheItem.downloaded) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	/**
	 * With -1 the active color is the contrast color of the toolbar theme background; if no theme
	 * attribute exists, activeColor keeps its earlier value. The inactive color is derived from
	 * the background and the active color. The buttons, title and times take the active color,
	 * while the shuffle and repeat indicators take the inactive one until their mode is drawn.
	 */
	private void applyToolbarColors(int color) {
		if(color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, themeId));
				this.activeColor = color;
			}
		} else {
			this.activeColor = color;
		}

		// Without a toolbar theme the inactive color simply equals the active one.
		this.inactiveColor = this.activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackgroundColor(this, themeId), this.activeColor);
		}

		ImageView playView = (ImageView)this.findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}

		TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
		if(timeCurrent != null) {
			timeCurrent.setTextColor(this.activeColor);
		}

		ImageView prevView = (ImageView)this.findViewById(R.id.prev);
		if(prevView != null) {
			prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView)this.findViewById(R.id.next);
		if(nextView != null) {
			nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
		if(timeTotal != null) {
			timeTotal.setTextColor(this.activeColor);
		}
	}

	// Hands the loaded playlist to the service, keeping the track that is currently playing
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// At both call sites this.playlist has already been set to newPlaylist before this runs.
		// With no service playlist, the service just receives the new one.
		if(this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.checkState();
				// If the service's playlist does not match yet is the same playlist, the service's
				// current track is carried into the new list. A different playlist in the service
				// is left untouched.
				if(!servicePlaylist.matches(this.playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's current index is kept while it still points at the item the
					// service plays. Otherwise the item is searched for in the new list, first as
					// an item and then by uri. Example: index 3 holds another item and the playing
					// item sits at 5 in the new list, so 5 is used.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves the new playlist's current index
					// unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state, so rows show playing or
				// paused correctly.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.errorCount = 0;
		}
	}

	/**
	 * Runs off the main thread, reading the activity's fields directly. For each track it
	 * reconciles the downloaded flag with the file on disk and the cache setting. With a service
	 * it also re-queues queued downloads when auto download is on, marks rows that stopped being
	 * current as STOPPED, and stamps the current row's play state. It returns whether anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute, and read on the background thread.
		 */
		Audio532108 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if(playlist != null && activity.cacheService != null) {
				// Both settings are read once per run, so a change while the loop runs takes
				// effect on the next sync.
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					// The loop tests isCancelled each step, so cancel(true) from startCacheSync or
					// onStop stops it between rows.
					for(int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if(activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Example: a record flagged downloaded whose file is gone, or with
								// caching off, loses the flag. A record with status DOWNLOADED but
								// no flag gains it when the file exists, and otherwise drops to
								// NONE.
								if(cacheItem.downloaded) {
									if(!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}

								// The status read here is from before the updates above. A row
								// just reset to NONE is judged on its old status.
								CacheItem.Status state = cacheItem.status;
								if(autoDownload && state == CacheItem.Status.QUEUED) {
									if(item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The current row of this playlist shows STREAMING or PLAYING while
							// playing, or PAUSED while paused; in any other state its record is
							// left alone.
							if(isCurrentPlaylist && isCurrentItem) {
								CacheItem.Status playState;
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										playState = CacheItem.Status.STREAMING;
									} else {
										playState = CacheItem.Status.PLAYING;
									}
								} else {
									if(!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.Status.PAUSED;
								}
								activity.cacheService.setStatus(uri, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service no row can be current, so only the downloaded flags are
					// reconciled.
					int size = activity.playlist.size();
					changed = false;
					for(int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if(cacheItem.downloaded) {
									if(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								} else {
									if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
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
		protected final void onCancelled() {
		}

		/**
		 * The rows are redrawn only when something changed and the task was not cancelled in the
		 * meantime.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED install the manager's playlist with the stored modes, merge it with the
	 * service, redraw and update the indicators; only LOADED also saves it back and refreshes the
	 * controls. NOT_LOADED starts an expansion. An ERROR with status ERROR_EXPANDING stops the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean giveToService = true;
			if("com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service keeps its own playlist when it is missing, or holds a different
				// playlist than the one being replaced; a service with no playlist receives the
				// new one.
				if(Audio532108.this.audioService == null || Audio532108.this.audioService.getPlaylist() != null && !Audio532108.this.audioService.getPlaylist().isSamePlaylist(Audio532108.this.playlist)) {
					giveToService = false;
				}

				// The modes are read before the playlist field is replaced, so any fallback in the
				// getters reads the old playlist.
				Playlist.RepeatMode repeatMode = Audio532108.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio532108.this.getShuffleMode();
				Playlist loaded = Audio532108_PlaylistManager.getCurrentPlaylist();
				if(loaded != null) {
					Audio532108.this.playlist = loaded;
					Audio532108.this.playlist.repeatMode = repeatMode;
					Audio532108.this.playlist.shuffleMode = shuffleMode;
					Audio532108.this.mergeServicePlaylist(Audio532108.this.playlist);
					Audio532108.this.refreshPlaylistView();
					Audio532108.this.updateModeIndicators();
					// Saving right after a load keeps the manager's file in step with the modes
					// just applied.
					Audio532108.this.savePlaylist();
					if(giveToService) {
						Audio532108.this.audioService.setPlaylist(Audio532108.this.playlist);
						Audio532108.this.audioService.errorCount = 0;
					}

					Audio532108.this.updatePlayerUi();
					if(Audio532108.this.audioService != null && Audio532108.this.isPlayingCurrentPlaylist() && Audio532108.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Audio532108.this.startBlinking();
					}
				}
				return;
			}

			// A failed load falls back to a fresh expansion from the resource arrays.
			if("com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio532108.this.openPlaylistExpand();
				return;
			}

			// Unlike LOADED this branch does not save, because openPlaylistExpand already asks the
			// manager to save after expanding.
			if("com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if(Audio532108.this.audioService == null || Audio532108.this.audioService.getPlaylist() != null && !Audio532108.this.audioService.getPlaylist().isSamePlaylist(Audio532108.this.playlist)) {
					giveToService = false;
				}

				Playlist.RepeatMode repeatMode = Audio532108.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio532108.this.getShuffleMode();
				Playlist expanded = Audio532108_PlaylistManager.getCurrentPlaylist();
				if(expanded != null) {
					Audio532108.this.playlist = expanded;
					Audio532108.this.playlist.repeatMode = repeatMode;
					Audio532108.this.playlist.shuffleMode = shuffleMode;
					Audio532108.this.mergeServicePlaylist(Audio532108.this.playlist);
					Audio532108.this.refreshPlaylistView();
					Audio532108.this.updateModeIndicators();
					if(giveToService) {
						Audio532108.this.audioService.setPlaylist(Audio532108.this.playlist);
						Audio532108.this.audioService.errorCount = 0;
					}
				}

				Audio532108.this.stopRefreshAnimation();
				return;
			}

			// This condition holds only for ERROR; a SAVED broadcast needs no reaction.
			if(!"com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev546104.app972790.Audio532108.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS");
				if(status != null) {
					switch(PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio532108.this.stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A cache record changed, so the rows showing it are redrawn.
			if(Audio532108.this.recyclerView.getAdapter() != null) {
				Audio532108.this.recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes drive the
	 * buttons, the time display and the blinking, and the rows are redrawn after each one.
	 * Position and now-playing broadcasts update the bar and the title, and an error message
	 * becomes the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!Audio532108.this.isPlayingCurrentPlaylist()) {
				return;
			}

			if("com.mivorio.dev546104.app972790.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev546104.app972790.extra.STATE");
				// Preparing shows pause at once and resets the time. Playing runs a full refresh,
				// which also restarts the one-second ticker. Paused shows play and starts
				// blinking.
				switch(AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if(Audio532108.this.audioService != null) {
						Audio532108.this.setTrackTitle(Audio532108.this.audioService.getNowPlayingText());
					}

					Audio532108.this.updatePlayPauseButtons(true);
					Audio532108.this.hideBufferingIndicator();
					if(Audio532108.this.seekBar != null) {
						Audio532108.this.seekBar.setProgress(0);
					}

					Audio532108.this.setCurrentTimeText("0:00");
					break;
				// After a stop the title is blanked unless it already reads no_track.
				case Stopped:
					Audio532108.this.resetProgress();
					Audio532108.this.updatePlayPauseButtons(false);
					Audio532108.this.hideBufferingIndicator();
					if(Audio532108.this.statusText != null && !Audio532108.this.statusText.equals(Audio532108.this.getString(R.string.no_track))) {
						Audio532108.this.setTrackTitle("");
					}
					break;
				case Playing:
					Audio532108.this.updatePlayerUi();
					Audio532108.this.updatePlayPauseButtons(true);
					Audio532108.this.hideBufferingIndicator();
					break;
				case Paused:
					Audio532108.this.updatePlayPauseButtons(false);
					Audio532108.this.startBlinking();
					break;
				default:
					break;
				}

				// Rows show per-track play state, so every state change redraws them.
				RecyclerView.Adapter adapter = Audio532108.this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if("com.mivorio.dev546104.app972790.broadcast.POSITION_CHANGED".equals(action)) {
				if(Audio532108.this.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev546104.app972790.extra.SEEK_POSITION", 0);
					Audio532108.this.seekBar.setProgress(position);
					Audio532108.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}

			if("com.mivorio.dev546104.app972790.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app972790.extra.NOW_PLAYING_TEXT");
				if(nowPlaying != null && nowPlaying.length() != 0) {
					// Example: new text "Song B" arriving while the service is stopped and the
					// title is a real one is replaced by an empty title. Empty or missing text
					// shows no_track.
					if(Audio532108.this.audioService != null && Audio532108.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio532108.this.statusText != null && !Audio532108.this.statusText.equals(Audio532108.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = Audio532108.this.getString(R.string.no_track);
				}

				Audio532108.this.setTrackTitle(nowPlaying);
				return;
			}

			// Only ERROR is acted on; TRACK_CHANGED passes through without a change.
			if(!"com.mivorio.dev546104.app972790.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.dev546104.app972790.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app972790.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					Audio532108.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.mivorio.dev546104.app972790.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev546104.app972790.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
