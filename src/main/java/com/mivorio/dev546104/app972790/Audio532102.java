/*
 * An Android activity that shows a playlist of audio tracks with a control bar for the title, seek
 * bar, times, play/pause and the shuffle and repeat indicators. It binds to a playback service and
 * a cache service and mirrors their state on screen. An expandable playlist is requested from a
 * playlist-manager service, which reports back through local broadcasts and passes the list
 * through its static current playlist; otherwise the list is built directly from resource arrays.
 * Commands go to the playback service as intents, and its state comes back through receivers that
 * exist only between onStart and onStop, the same span as both bindings. A background task
 * reconciles each track's cache record with the files on disk and with the player's current item.
 * The row context menu sends track info, sound setting, sharing, download and playback actions,
 * keyed by group id with the track position as item id.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio532102 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.CacheStatusSource {

	private static boolean flagEnabled = true;

	// Persisted values
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Like the shuffle key above, this holds an enum constant's name, written by setRepeatMode and
	 * parsed with valueOf in getRepeatMode. A stored name that matches no constant makes valueOf
	 * throw, so renaming a constant affects values already saved.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * onContextItemSelected switches on these group ids, so each must be distinct; a duplicate
	 * value would not compile as a case label there. The item id of every entry is the track
	 * position, so the group and the id together name both the action and the row.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_FROM_START = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_START_OVER = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Request code for the system write-settings screen opened by startActivityForResult;
	 * onActivityResult matches on it to resume a pending sound request.
	 */
	private static final int MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * These request codes, one per sound type, are used both for the storage permission request
	 * and by setTrackWithPermission. onRequestPermissionsResult maps each back to its
	 * RingtoneManager type, and -1 in pendingRequestCode means none is waiting.
	 */
	private static final int REQUEST_RINGTONE_WRITE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_WRITE_PERMISSION = 2;
	private static final int REQUEST_ALARM_WRITE_PERMISSION = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed in one
	 * place and not the other silently loses that value on recreation.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_7HTML_KEY = "LastBad7Html";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs of showDialog: onCreateDialog builds each one, and
	 * onPrepareDialog fills the info dialog or starts the fetch behind the progress dialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Info keys
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	/**
	 * Keys for the info dialog's text fields, saved so an open dialog can be refilled after the
	 * activity is recreated.
	 */
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Static, so one checker serves every instance of this screen; only isParentReachable uses it.
	 */
	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

	/**
	 * Last swatch colour received in onToolbarSwatchReady, used as the control bar background.
	 */
	private int toolbarColor;

	private LocalBroadcastManager mLocalBroadcast;
	/**
	 * Copy of whatever setTrackTitle last wrote. The broadcast handlers compare it with the
	 * no-track string to decide whether to blank the title, and it is saved under STATUS_TEXT
	 * across recreation.
	 */
	private String statusText;
	/**
	 * These views are looked up with findViewById on first use; onStop clears titleView and
	 * progressBar so the next use looks them up again.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar progressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View infoView;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set from the binder in playbackConnection and cleared in onDestroy. Every use checks it for
	 * null, because clicks and broadcasts can arrive before the connection does.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheController cacheHolder;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshItem;
	/**
	 * Both tints start as the same colour and applyThemeColors replaces them: active is for
	 * controls that are on, inactive for the shuffle and repeat indicators when off.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false and onStop unbinds when either is true, so
	 * no second bind is issued while one is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Records a refresh animation asked for before the options menu had its refresh item;
	 * onCreateOptionsMenu starts it once the item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When true and no explicit track is queued, track 0 is played once both the playlist and the
	 * service are available.
	 */
	private boolean autoPlayPending;

	/**
	 * -1 until onCreate resolves the app name resource.
	 */
	int appNameRes = -1;
	/**
	 * Whether the track resources need the playlist manager. It decides whether onCreate loads
	 * through the manager or builds the list directly, and whether onStop saves and onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean showingTrackInfo;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that creates the activity, so runnables posted here from metadata
	 * callbacks run on the main thread, where dialogs may be changed.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is consumed once,
	 * by whichever of onServiceConnected and refreshPlaylistView first has both the playlist and
	 * the service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Sound request and track index waiting on a permission answer, -1 when nothing waits. Every
	 * dialog outcome and every permission result resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The list shown in the view. After the playback service connects, it may be replaced by the
	 * service's own instance when both are the same playlist, and from then on index and state
	 * changes affect both.
	 */
	private Playlist playlist;

	/**
	 * Whether the options menu keeps its refresh item; it becomes true when the playlist is
	 * expandable and is saved across recreation.
	 */
	private boolean refreshPending;

	/**
	 * The track whose info is being fetched and the task fetching it; showTrackInfo and the
	 * progress dialog's cancel listener clear both.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Text for the info dialog, set by fillTrackInfo and saved in the bundle. onPrepareDialog
	 * hides a section whose field is null or empty.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	int infoScrollY;
	/**
	 * isNewHtml compares stream uris against this; a live stream whose uri matches skips the
	 * metadata fetch and shows empty info. Volatile, so a write on another thread is seen by the
	 * main thread.
	 */
	volatile String lastBadHtml;
	private boolean retainingConfig;
	/**
	 * Reused by showToast, so each new message changes the text of the same toast instead of
	 * building a new one.
	 */
	private Toast toast = null;
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * On connect this takes the service reference, brings the UI and the two playlists into line,
	 * runs any queued auto-play and redraws the indicators.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(
				final ComponentName className,
				final IBinder service) {
			// The service is reached through the binder's serviceRef; the steps below still check
			// it for null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// The UI is refreshed before the playlists are reconciled, so at this point
			// isPlayingThisPlaylist compares against the activity's own list.
			updatePlaybackUi();

			// A paused track of this playlist makes the elapsed time blink, the same as after a
			// Paused broadcast.
			if (audioService != null
					&& isPlayingThisPlaylist()
					&& audioService.getPlaybackState() ==
					AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// An empty service takes our playlist. A service holding the same playlist keeps its
			// own, and ours is swapped for that instance so both share index and state. A service
			// playing a different playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null
						|| servicePlaylist.size() == 0) {
					audioService.setPlaylist(
							playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Any queued auto-play that refreshPlaylistView has not already consumed runs
				// here. An explicit index takes precedence over the first-track request; here it
				// plays without the stopped-or-paused check that refreshPlaylistView applies.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators follow the stored preferences, which getShuffleMode and getRepeatMode
			// read first.
			Playlist.ShuffleMode shuffleMode =
					getShuffleMode();

			updateShuffleIcon(shuffleMode);

			Playlist.RepeatMode repeatMode =
					getRepeatMode();

			updateRepeatIcon(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(
				final ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Turns playback service broadcasts into UI changes. Every action is ignored unless the
	 * service is playing this activity's playlist, so playback from another screen never touches
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			boolean playingThisPlaylist = isPlayingThisPlaylist();

			if (!playingThisPlaylist) {
				return;
			}

			if ("com.mivorio.dev546104.app972790.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev546104.app972790.extra.STATE");

				// valueOf needs the extra to be the exact name of a PlaybackState constant; a
				// missing or unknown state would throw.
				AudioService.PlaybackState state =
						AudioService.PlaybackState
								.valueOf(stateString);

				switch (state) {
					// A new track is being loaded: its text is shown, pause is shown, blinking
					// stops and the bar and elapsed time restart from zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (progressBar != null) {
							progressBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows play and starts the elapsed-time blink; Preparing, Playing and
					// Stopped all stop it.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkController != null) {
							blinkController.start();
						}

						break;

					case Stopped:
						// onStop clears progressBar, so it is looked up again before being reset.
						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (progressBar != null) {
							progressBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// A track title is blanked on stop, but the no-track string, or no text at
						// all, is left as it is.
						if (statusText == null ||
								statusText.equals(getString(
										R.string.no_track))) {
							// Keep the "no track" text showing
						} else {
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so each row's play state follows the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev546104.app972790.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent, so the bar and time then read
				// 0:00.
				if (progressBar != null) {
					int seekTo = intent.getIntExtra(
							"com.mivorio.dev546104.app972790.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekTo);
					setCurrentTime(TimeFormatter.format(seekTo));
				}
			} else if ("com.mivorio.dev546104.app972790.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.mivorio.dev546104.app972790.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track string. While stopped, any other title is
				// blanked instead, matching the Stopped case above.
				if (nowPlayingText == null
						|| nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					final AudioService.PlaybackState playbackState =
							audioService.getPlaybackState();

					if (playbackState == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev546104.app972790.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev546104.app972790.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra(
						"com.mivorio.dev546104.app972790.extra.ERROR_MESSAGE");

				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Holder for broadcasts from the cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A cache record changed, so the rows showing it are redrawn.
			if (playlistView.getAdapter() != null) {
				playlistView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev546104.app972790.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev546104.app972790.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles results from the playlist manager service. The playlist itself is not in the intent;
	 * it is read from the manager's static getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(
				final Context context,
				final Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service exists and either holds no playlist or holds the same
				// playlist as ours. Example: the service plays another screen's list, so the inner
				// test is true, the whole is negated to false, and the service keeps its list.
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));

				// The stored modes are read before the swap and written onto the new list, so a
				// loaded file cannot change the user's shuffle and repeat choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();

				Playlist newPlaylist = Audio532102_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back through the manager with the current modes.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updatePlaybackUi();
					boolean playingThisPlaylist = isPlayingThisPlaylist();

					if (audioService != null
							&& playingThisPlaylist
							&& audioService.getPlaybackState() ==
							AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is built again by expansion, which
				// also starts the refresh animation.
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded list, but with no save here, since expandPlaylist
				// asked the manager to save after expanding. The refresh animation stops whether
				// or not a list arrived.
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();

				Playlist newPlaylist = Audio532102_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf expects the status extra to name a PlaylistStatus constant. Only
					// ERROR_EXPANDING needs UI work, stopping the refresh animation; loading and
					// saving errors change nothing here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * On connect the cache service is given its current file name and merges this screen's own
	 * cache file; a sync then checks every row against the cache.
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection() {

		@Override
		public final void onServiceConnected(
				final ComponentName component,
				final IBinder binder) {
			// The cache service is read through the binder the same way as the playback service.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio532102_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(
				final ComponentName component) {
			cacheBound = false;
			cacheHolder = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, so a paused track's
	 * time flashes. stopBlinking halts the timer and leaves the view visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Redraws the position once a second. It posts itself again only while the service reports
	 * playing, so a pause or stop ends the chain. Without a service or a seek bar it does nothing.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getCurrentPosition();

					// A position of -1 shows as 0:00.
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(
								position));
					} else {
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}

					return;
				}
			}
		}
	};

	/**
	 * Second step of setting a track as a sound. With storage write permission already granted it
	 * starts the service at once; otherwise it asks the system, first showing a rationale when
	 * Android advises one. The code and track are stored so the permission result can finish the
	 * job.
	 */
	private void setTrackWithPermission(
			final int requestCode,
			final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (PackageManager.PERMISSION_GRANTED !=
				ContextCompat.checkSelfPermission(
						this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								// OK asks the system, using the stored code; any other button
								// drops the pending request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio532102.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						Audio532102.this,
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestCode);
			}
		} else {
			// Permission is already held, so the request code is mapped straight to its
			// RingtoneManager type and the pending state is cleared.
			switch (requestCode) {
				case REQUEST_RINGTONE_WRITE_PERMISSION:
					startSetRingtoneService(
							trackIndex,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_WRITE_PERMISSION:
					startSetRingtoneService(
							trackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_WRITE_PERMISSION:
					startSetRingtoneService(
							trackIndex,
							RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the age limit as an
	 * extra. onCreate passes 0 when track info is being shown or restored and a day otherwise, and
	 * onRestart passes a day.
	 */
	private void loadPlaylistIfStale(final long maxAgeMillis) {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.action.LOAD",
				null,
				Audio532102.this,
				Audio532102_PlaylistManager.class);

		serviceIntent.putExtra(
				"com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME",
				"Audio532102_playlist.json");

		serviceIntent.putExtra(
				"com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(serviceIntent);
	}

	/**
	 * Sets the dialog fields from the item and its stream info. With no info, or the very object
	 * TrackInfo2.empty() returns, only the item title shows and the stream section is empty.
	 * Otherwise a non-empty song title goes after a blank line, and a five-line stream status
	 * block is built.
	 */
	private void fillTrackInfo(
			final AudioItem item,
			final TrackInfo2 info) {
		if (info == null
				|| info == TrackInfo2.empty()) {
			infoTitle = item.title;
			infoShoutcast = "";
		} else {
			String newline = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				infoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				infoTitle = item.title;
			}

			StringBuilder builder = new StringBuilder();
			// Any non-zero status reads as online.
			builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			builder.append(newline);
			builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.reportedListeners));
			builder.append(newline);
			builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			builder.append(newline);
			builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			builder.append(newline);
			builder.append(getString(R.string.metadata_bitrate, info.bitrate));
			infoShoutcast = builder.toString();
		}

		// Artist, album and year are cleared on every call, so those sections stay hidden in the
		// dialog.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Takes the fetched info and shows it in the dialog. The pending fields are cleared first, so
	 * the cancel listener finds no task to cancel, and the dialog work is posted through handler
	 * so it runs on the main thread.
	 */
	void showTrackInfo(
			final AudioItem item,
			final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, and the scroll resets so
					// the new info opens at the top.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Hands newPlaylist to the service. When the service holds a different list that is the same
	 * playlist as newPlaylist, the position of the item the service is playing is carried across
	 * first. The service's playback state is copied onto newPlaylist before the handover.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null
				&& newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.checkState();

				// The comparison is with the activity's current field, not with newPlaylist. If
				// the service plays a different list that is not the same as newPlaylist, we
				// return early and the service keeps its own playlist untouched.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// When the service's index no longer points at the item it is playing, that
					// item is looked up in the new list, first as an item and then by uri.
					// Example: index 3 but playing track X, and X sits at 5 in the new list, so 5
					// is used.
					int currentIndex = servicePlaylist.getCurrentIndex();

					if (currentIndex == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);

							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// Only a valid index is applied; -1 leaves newPlaylist's own index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * True only with the cache service bound and a non-empty path whose file, as mapped by the
	 * cache service, exists. The disk check runs on the calling thread, including CacheSyncTask's
	 * background thread.
	 */
	private boolean isCachedFilePresent(final String path) {
		return cacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(cacheService.getCachedFilePath(path)).exists();
	}

	/**
	 * Reconciles the rows with the cache once the cache service is bound and a playlist is there;
	 * a sync still running is cancelled first.
	 */
	private void startCacheSync() {
		if (cacheService != null && playlist != null) {
			if (cacheSyncTask != null) {
				// cancel(true) may interrupt the old task, and its loops also stop on isCancelled.
				cacheSyncTask.cancel(true);
			}

			cacheSyncTask = new CacheSyncTask();
			// The task reads this activity's fields directly, so it needs the reference before
			// execute.
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Applies the mode to our list and to the service's list, then updates the indicator, stores
	 * the preference and shows the message. When shuffle is turned on, the service list is
	 * shuffled too unless sharesOrderWith reports it shares order with ours; with no playlist of
	 * our own it is always shuffled.
	 */
	private void setShuffleMode(
			final Playlist.ShuffleMode shuffleMode,
			final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null
				? audioService.getPlaylist()
				: null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null
					? !servicePlaylist.sharesOrderWith(playlist)
					: true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode already reads the new
				// mode.
				editor.commit();
			}
		}

		if (message != null
				&& message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL sets the plain icon with the inactive tint, SHUFFLE keeps the current drawable
	 * with the active tint, and any other value takes the plain inactive look.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			int tint;

			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					tint = inactiveIconColor;
					break;
				case SHUFFLE:
					tint = activeIconColor;
					break;
				default:
					button.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode first, then our list; the indicator, stored preference and
	 * optional toast follow, the same as for shuffle.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null
				&& message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS the
	 * plain icon active. ALL_TRACKS sets a primary-colour filter first, but the final SRC_IN
	 * filter with the active colour is the one that stays.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			int tint;

			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					tint = inactiveIconColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					tint = activeIconColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					tint = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					indicator.setColorFilter(tint);
					tint = activeIconColor;
					break;
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service plays this playlist, so playback from another screen shows play here.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}

			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null url counts as not new; any other url is new unless it equals lastBadHtml.
	 */
	boolean isNewHtml(
			final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Null or empty messages are ignored; the toast is created once and then given new text on
	 * each call.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means derive the active colour as the contrast colour of the toolbar theme's background,
	 * when that attribute resolves, and otherwise keep the current one. The inactive colour is a
	 * secondary colour from the same background, or equals the active one with no theme. Shuffle
	 * and repeat get the inactive tint here even when on, until their icons are next updated.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (themeRes != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, themeRes));
				activeIconColor = color;
			}
		} else {
			activeIconColor = color;
		}

		inactiveIconColor = activeIconColor;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (themeRes != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackgroundColor(this, themeRes), activeIconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null) {
			play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(activeIconColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);

		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeIconColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);

		if (prev != null) {
			prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);

		if (next != null) {
			next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);

		if (timeTotal != null) {
			timeTotal.setTextColor(activeIconColor);
		}
	}

	/**
	 * Starts the service that sets the track as a sound, after checks made in order: external
	 * storage mounted, a playlist present, a valid index with an item, not a live stream, and for
	 * ringtones a phone present. Each failed check shows a long toast and stops there.
	 */
	private void startSetRingtoneService(final int trackIndex, final int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// hasPhoneService is false only when the telephony manager reports no phone
					// type, so ringtones are refused only on such devices.
					if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev546104.app972790.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.mivorio.dev546104.app972790.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev546104.app972790.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(serviceIntent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks the index current, and only when the adapter has a row there and the service is bound,
	 * hands the service our playlist and starts playback at that index. titleView is cleared so
	 * the next title write looks the view up again; without a live connection it binds with the
	 * same intent and lets onServiceConnected refresh the UI.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev546104.app972790.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view can be found, so later checks see the intended
	 * text.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Publishes a playlist built with the fixed path, the current modes and this class's name as
	 * id as the manager's current playlist. It then asks the manager to expand it from the four
	 * track resource arrays and save the result. PLAYLIST_EXPANDED, or an ERROR carrying
	 * ERROR_EXPANDING, stops the animation started here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio532102_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio532102/playlist_972790_546104_532102";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio532102_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio532102_track_files);
		serviceIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio532102_track_titles);
		serviceIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio532102_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio532102_track_types);
		serviceIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", "Audio532102_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then starts
	 * a cache sync, scrolls to the row saved in onPause and runs any queued auto-play.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			// The activity serves as the click, context menu and cache status listener;
			// cacheStatusSource is set on the new adapter as well.
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio532102));
			((PlaylistAdapter) playlistView.getAdapter()).cacheStatusSource = this;
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		startCacheSync();
		SharedPreferences storage = getPreferences(Context.MODE_PRIVATE);

		if (storage != null) {
			// listIndex is written by savePlaybackState, with 0 when nothing was stored.
			int listIndex = storage.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Auto-play fires only when the service is stopped, or is paused on another
				// playlist; && binds tighter than ||. Example: the service is paused on this list,
				// so nothing plays, but autoPlayTrack is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// Without a queued request this returns early, leaving autoPlayPending unchanged.
				if (!autoPlayPending) {
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file, separate from getPreferences, which holds the scroll position and
	 * the track state.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.mivorio.dev546104.app972790.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, with OFF as its default. valueOf never returns null, so the
	 * playlist and service fallbacks are reached only when prefs is null; an unknown stored name
	 * throws.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAppPrefs();
		Playlist.RepeatMode repeatMode;

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}

		if (repeatMode == null) {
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
	 * The same lookup as getRepeatMode, with SEQUENTIAL as the default and the same fallbacks,
	 * reached only when prefs is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAppPrefs();
		Playlist.ShuffleMode shuffleMode;

		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}

		if (shuffleMode == null) {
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

	private boolean isPlayingThisPlaylist() {
		// Both instances must exist; the comparison itself is made by isSamePlaylist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null telephony manager counts as having a phone.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Brings the control bar in line with the service. When it plays this playlist the bar is
	 * enabled and loaded-track values are shown, with the position loop started while playing;
	 * otherwise every control is reset to the idle look.
	 */
	private void updatePlaybackUi() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);

		if (progressBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				progressBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					progressBar.setMax(audioService.getDuration());

					// The service's title replaces only a missing or no-track title, or any title
					// while titleView is not yet cached, so an error text shown by a broadcast
					// stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String positionText;

					if (position != -1) {
						progressBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						progressBar.setProgress(0);
						positionText = "0:00";
					}

					setCurrentTime(positionText);
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					progressBar.setProgress(0);
				}

				// Replaced on each call. Only user drags seek, and only while this playlist is
				// playing; the elapsed time follows the thumb either way.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// No service or another playlist: the bar is disabled and zeroed, play is shown, the
			// no-track text is set and the rows are redrawn.
			progressBar.setEnabled(false);
			progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = playlistView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The list goes to the manager through its static current playlist; the intent names only the
	 * file.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.action.SAVE",
				null,
				this,
				Audio532102_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", "Audio532102_playlist.json");
		Audio532102_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void stopBlinking() {
		// Without a cached time view the timer is left running, since there would be no view to
		// make visible.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.play:
				// Hands the service our playlist and plays our current index, or index 0 when
				// there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev546104.app972790.extra.TRACK_INDEX", playlist != null
							? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				break;
			case R.id.pause:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

				break;
			case R.id.prev:
				// With this playlist playing, the service steps; otherwise our own list moves back
				// without starting playback and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;
			case R.id.next:
				// Same as previous: the service advances, or our list advances as a manual step
				// with no playback.
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;
			case R.id.indicator_shuffle:
				// Any mode other than SEQUENTIAL counts as on, so the button turns shuffle off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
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

				break;
			default:
				break;
		}
	}

	/**
	 * Option menu
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share is forced into the action bar with its icon; otherwise it is
		// removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only while refreshPending is set, and a refresh animation
		// requested before the menu existed starts here.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Always returns audio_event, from the lowercased literal and the suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Expands the refresh item's action view; without the item yet, the request is recorded for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The recorded request is cleared even when there is no item to collapse.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Builds the share text. A title with metadata gives, for example, Song (A, 1999) from artist
	 * A and year 1999 with no album. A web link appends the uri after a space, a missing title
	 * falls back to the uri, and a null item gives an empty part. The result is always wrapped in
	 * the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String resultText = "";

		if (item != null) {
			String title = item.title;

			if (title == null
					|| title.length() <= 0) {
				String url = item.uri;

				if (url != null
						&& url.length() > 0) {
					resultText = item.uri;
				}
			} else {
				resultText = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist
						|| hasAlbum
						|| hasYear) {
					resultText += " (";

					if (hasArtist) {
						resultText += artist;

						if (hasAlbum) {
							resultText += ", " + album;
						}

						if (hasYear) {
							resultText += ", " + year;
						}
					} else if (hasAlbum) {
						resultText += album;

						if (hasYear) {
							resultText += ", " + year;
						}
					} else {
						if (hasYear) {
							resultText += year;
						}
					}

					resultText += ")";
				}

				if (item.isWebLink()) {
					if (resultText.length() > 0) {
						resultText += " ";
					}

					resultText += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, resultText);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The radio entries in the shuffle and repeat submenus are checked from the stored modes
		// each time the menu is shown.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();
				int subMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				item = subMenu.findItem(subMenuId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = subMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int position = item.getItemId();

		// The item id holds the track position, because onCreateItemContextMenu adds each entry
		// with the position as its id. An id of -1 is not a track and goes to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Stores the item and shows the progress dialog; onPrepareDialog starts the fetch for
			// it.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				return true;

			case MENU_GROUP_RINGTONE:
				// Sounds need two permissions in turn: write-settings first, through the settings
				// screen when not yet granted, then storage. The click is consumed even when the
				// type is disabled.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setTrackWithPermission(REQUEST_RINGTONE_WRITE_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_WRITE_PERMISSION, position);
					}

					return true;
				}

				return true;

			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setTrackWithPermission(REQUEST_NOTIFICATION_WRITE_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_WRITE_PERMISSION, position);
					}

					return true;
				}

				return true;

			case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setTrackWithPermission(REQUEST_ALARM_WRITE_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_WRITE_PERMISSION, position);
					}

					return true;
				}

				return true;

			case MENU_GROUP_SHARE:
				// The share text comes from buildNowPlayingText, with the app name used when it is
				// empty.
				if (shareContextEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);

							if (text.length() == 0) {
								text = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameRes));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}

				return true;

			// Builds a play intent for this track with the playlist id, the manager's action
			// prefix and a PendingIntent that reloads the saved playlist, then wraps it in a
			// PendingIntent. The cache service receives it with the download, directly when bound
			// or by intent with AUTOPLAY set. Each PendingIntent gets its own request code from
			// IdGenerator, so they do not share one system record.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.trackType.isLiveStream()) {
						int idToUse = IdGenerator.nextId();
						String title = audioItem.title;

						Intent playIntent = new Intent(
								"com.mivorio.dev546104.app972790.audio.action.PLAY",
								null,
								Audio532102.this,
								AudioService.class);

						playIntent.putExtra("com.mivorio.dev546104.app972790.extra.TRACK_INDEX", position);
						playIntent.putExtra(
								"com.mivorio.dev546104.app972790.extra.PLAYER_TYPE",
								0);

						if (playlist != null) {
							playIntent.putExtra(
									"com.mivorio.dev546104.app972790.extra.PLAYLIST_ID",
									playlist.id);
						}

						playIntent.putExtra(
								"com.mivorio.dev546104.app972790.extra.PLAYLIST_MANAGER_PREFIX",
								Audio532102_PlaylistManager.getActionPrefix());

						if (title != null
								&& !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev546104.app972790.extra.TITLE", title);
						}

						Intent loadIntent = Audio532102_PlaylistManager.createLoadIntent(this, "Audio532102_playlist.json");

						playIntent.putExtra(
								"com.mivorio.dev546104.app972790.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										IdGenerator.nextId(),
										loadIntent,
										0));

						PendingIntent pendingIntent =
								PendingIntent.getService(
										this,
										idToUse,
										playIntent,
										0);

						// No PendingIntent means the playback service cannot be reached, so the
						// download is not started.
						if (pendingIntent == null) {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent cacheServiceIntent = new Intent(
									"com.mivorio.dev546104.app972790.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							cacheServiceIntent.putExtra("com.mivorio.dev546104.app972790.extra.FROM_URI", audioItem.uri);
							cacheServiceIntent.putExtra("com.mivorio.dev546104.app972790.extra.AUTOPLAY", true);
							cacheServiceIntent.putExtra(
									"com.mivorio.dev546104.app972790.extra.AUTOPLAY_INTENT",
									pendingIntent);

							startService(cacheServiceIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}

				return true;

			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.trackType.isLiveStream()) {
						// A bound cache service queues the download directly; otherwise the
						// request goes by intent with AUTOPLAY false.
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
						} else {
							Intent cacheServiceIntent = new Intent("com.mivorio.dev546104.app972790.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.mivorio.dev546104.app972790.extra.FROM_URI", audioItem.uri);
							cacheServiceIntent.putExtra("com.mivorio.dev546104.app972790.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}

						return true;
					}
				}

				return true;

			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null
						&& cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}

				return true;

			// Both entries use playTrack, so play from start does not reset the saved position.
			case MENU_GROUP_PLAY_FROM_START:
			case MENU_GROUP_PLAY:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case MENU_GROUP_PAUSE:
				// Pause and stop act only on the current track of this playlist; for any other row
				// the click is consumed and nothing is sent.
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}

				return true;

			case MENU_GROUP_STOP:
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}

				return true;

			// On the current track the player seeks to 0 and the stored position is cleared too;
			// on any other track only the stored position is cleared, which needs the cache
			// service. The rows are redrawn when something was cleared.
			case MENU_GROUP_START_OVER:
				if (audioService != null
						&& playlist != null) {
					boolean clearProgress = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(position), 0);
						}

						clearProgress = true;
					} else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUri(position), 0);
						clearProgress = true;
					}

					if (clearProgress) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				return true;

			// A bound cache service deletes the download directly; otherwise it is asked by
			// intent.
			case MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
							return true;
						}

						Intent cacheServiceIntent = new Intent("com.mivorio.dev546104.app972790.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheServiceIntent.putExtra("com.mivorio.dev546104.app972790.extra.FROM_URI", audioItem.uri);
						startService(cacheServiceIntent);
						return true;
					}
				}

				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll and playback state are stored every time the screen loses focus.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the first fully visible row, 0 when none is fully visible, and the playlist's playback
	 * state name and current index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		int firstVisibleItem;

		if (layoutManager != null) {
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences storage = getPreferences(Context.MODE_PRIVATE);

			if (storage != null) {
				SharedPreferences.Editor editor =
						storage.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Stores the request and offers to open the system write-settings page for this package;
	 * onActivityResult then continues with the storage step.
	 */
	private void requestWriteSettingsPermission(
			final int requestCode,
			final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev546104.app972790"));
								startActivityForResult(intent, MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Below Android M there is no separate grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				result = false;
			}
		}

		return result;
	}

	@Override
	protected void onActivityResult(
			final int requestCode,
			final int resultCode,
			final Intent data) {
		// Returning from the settings page: with the permission now granted, the pending request
		// moves on to the storage step; otherwise it is dropped. Other codes go only to the
		// superclass.
		if (requestCode == MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1
						&& pendingTrackIndex != -1) {
					setTrackWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(
			final int requestCode,
			final String[] permissions,
			final int[] grantResults) {
		// The grant is read from the first result only. The stored track index is used, and both
		// pending values reset whatever the outcome.
		switch (requestCode) {
			case REQUEST_RINGTONE_WRITE_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case REQUEST_NOTIFICATION_WRITE_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(
							pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case REQUEST_ALARM_WRITE_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(
							pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same listener serves both buttons and tells them apart by which; a back press reaches
	 * cancelListener instead.
	 */
	private void showPermissionDialog(
			final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Items that leave foundIt false also go to the superclass, whose answer is returned. The
		// shuffle items do so after setting the mode, as do the repeat items when there is no
		// playlist.
		boolean foundIt = true;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

				break;
			case R.id.goto_current_track:
				// The current-track item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share:	// Share
				String nowPlaying = "";

				// With a loaded track the service's text is shared, plus the uri for a web link;
				// otherwise our current item's text is used, and the app name when nothing
				// remains.
				if (audioService != null
						&& audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0
							&& !title.equals(getString(
									R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isWebLink()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += currentItem.uri;
					}
				} else {
					if (playlist != null
							&& playlist.getCurrentIndex() != -1) {
						nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameRes));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				foundIt = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				foundIt = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					foundIt = false;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					foundIt = false;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					foundIt = false;
				}

				break;

			case R.id.refresh:
				// Scroll and playback state are saved before the list is rebuilt by expansion.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				foundIt = false;
		}

		if (!foundIt) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Wires the controls, restores saved state and obtains the playlist in one of three ways:
	 * waiting for a manager already busy, loading or expanding through the manager, or building it
	 * directly from resources. It ends by loading the ad and applying theme colours.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocalBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio532102_activity_title);
		boolean needRestoreTrackInfo = false;

		// The control bar comes from a stub, and is hidden when inflation yields nothing.
		ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);

		if (musicControlsView != null) {
			musicControlsView.setLayoutResource(
					R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout. The
			// findViewById for music_controls in onToolbarSwatchReady relies on that id.
			musicControlsView.setInflatedId(View.NO_ID);

			if (musicControlsView.inflate() == null) {
				musicControlsView.setVisibility(View.GONE);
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

		// A fixed size lets the list skip relayout when only row contents change.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = ResourceHelper.getAppNameRes(this);
		}

		if (savedInstanceState != null) {
			// Info is restored when the dialog was open or a fetch was pending. The track title is
			// shown again from the saved status text.
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			needRestoreTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML_KEY);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

			if (pendingItem != null) {
				needRestoreTrackInfo = true;
			}

			infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			refreshPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Only an explicit track from the intent is queued; track 0 is not auto-played on create.
		autoPlayPending = false;

		// The manager is already busy, so no new request is made and its broadcast is awaited.
		// Expandability is worked out here only on a fresh start, since a restored bundle already
		// carries it.
		if (Audio532102_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio532102_track_types,
						R.array.Audio532102_track_files);

				refreshPending = playlistExpandable;
			}

			if (Audio532102_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// An expandable list is loaded through the manager; the result arrives in
			// PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio532102_track_types,
					R.array.Audio532102_track_files);

			if (playlistExpandable) {
				refreshPending = true;

				// Reload right away when track info is being shown or restored
				long maxAgeMillis = (showingTrackInfo || needRestoreTrackInfo)
						? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylistIfStale(maxAgeMillis);
			} else {
				// Without expansion the list is built synchronously from the four resource arrays
				// and shown at once.
				Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);
				builder.path = "Audio532102/playlist_972790_546104_532102";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
						this,
						R.array.Audio532102_track_files,
						R.array.Audio532102_track_titles,
						R.array.Audio532102_track_descriptions,
						R.array.Audio532102_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a
		// colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			// The info view is kept in infoView so onPrepareDialog and onSaveInstanceState can
			// reach its fields and scroll position. Closing the dialog either way clears
			// showingTrackInfo.
			case DIALOG_TRACK_INFO:
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GETTING_TRACK_INFO:
				// Cancelling stops the fetch and removes the dialog, but only while a task is
				// pending.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs each time a managed dialog is shown. The info dialog fills title, artist, album, year,
	 * stream and description, each with heading, line and text shown only when the text is
	 * non-empty. The progress dialog starts the fetch suited to the pending item.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && infoView != null) {
				TextView titleText = (TextView) infoView.findViewById(R.id.title_text);

				if (titleText != null) {
					// An empty title shows the no-title string instead.
					titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is applied in a post so it runs after layout, once the
							// text has a height.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}

						return;
					}
				} else {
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

				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams fetch stream metadata unless their uri equals lastBadHtml, which shows
			// empty info instead. Assets read tags from the packaged file, and anything else reads
			// them remotely.
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamMetadataTask.ActionListener streamListener = new Audio532102TrackInfoActionListener(this, item);
						StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
						pendingTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}

					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingItem = item;
				TrackInfoCallback tagListener = new Audio532102TrackInfoLoadedCallback(this, item);

				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
					pendingTask = assetTask;

					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
						// folder leaves a.mp3.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(getAssets().openFd(assetPath));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Audio532102ShowTrackInfoRunnable(this, item));
						}

						return;
					}
				}

				RemoteMetadataTask remoteTask = new RemoteMetadataTask(tagListener);
				pendingTask = remoteTask;
				remoteTask.execute(item.uri);
				return;
			}

			// With no pending item there is nothing to fetch, so the progress dialog is removed
			// and the failure told.
			if (handler != null) {
				handler.post(new Audio532102UnableToGetTrackInfoRunnable(this));
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is loaded again into the same layout when the delayed load fires.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running fetch is cancelled, and the service reference is dropped so no later callback
		// uses it.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on return: a list in EXPANDED status is expanded
		// again, and a SAVED one is reloaded when older than a day.
		if (playlistExpandable) {
			AdHelper.resetAdState();
			PlaylistStatus status = Audio532102_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the info dialog state and the flags that onCreate reads back. The scroll position is
	 * taken from the live view only while the dialog is showing; otherwise no scroll value is
	 * saved.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}

		outState.putString(LAST_BAD_7HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, infoTitle);
		outState.putString(TRACK_INFO_ALBUM, infoAlbum);
		outState.putString(TRACK_INFO_ARTIST, infoArtist);
		outState.putString(TRACK_INFO_YEAR, infoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshPending);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the playback service when not already bound or binding, binds the cache service,
	 * registers the four local receivers once each, then refreshes the control bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev546104.app972790.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// This bind is paired with the unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app972790.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app972790.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app972790.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app972790.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app972790.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				mLocalBroadcast.registerReceiver(audioReceiver, filter);
			}
		}

		// Any status change, deletion or load in the cache redraws the rows.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_STATUS_CHANGE);
			filter.addAction(AudioCacheService.ACTION_DELETED);
			filter.addAction(AudioCacheService.ACTION_LOADED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			mLocalBroadcast.registerReceiver(cacheReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app972790.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app972790.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				mLocalBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app972790.Audio532102.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				mLocalBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio532102_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again; a bind still waiting for its
		// connection is undone too. The next connection restarts the blink of a paused track.
		stopBlinking();
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unbinding the cache service here matches the bind made on every onStart.
		unbindService(cacheConnection);
		cacheBound = false;

		if (cacheReceiver != null) {
			mLocalBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			mLocalBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			mLocalBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			mLocalBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next onStart looks the views up again.
		titleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A real colour, not -1, becomes the control bar background; the text colour then drives the
	 * icon tints, with -1 meaning they are derived from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio532102_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the classes that count as parents, from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Empty and without a super call, so nothing from the superclass runs when the user leaves.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, from rows no longer bound, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu, with the track position as every entry's item id. Track info appears
	 * only for a real item, and ringtone only on devices with a phone. The download, playback and
	 * delete entries follow the cache record and the player, and appear only for a real item.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item == null) {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			} else {
				menu.setHeaderTitle(item.title);
				menu.add(
						MENU_GROUP_TRACK_INFO,
						position,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			}

			if (ringtoneEnabled
					&& hasPhoneService()) {
				menu.add(
						MENU_GROUP_RINGTONE,
						position,
						Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(
						MENU_GROUP_NOTIFICATION,
						position,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(
						MENU_GROUP_ALARM,
						position,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareContextEnabled) {
				menu.add(
						MENU_GROUP_SHARE,
						position,
						Menu.NONE,
						R.string.audio_context_menu_share);
			}

			if (item != null) {
				// The download entries follow the track's cache record, the player entries the
				// player.
				CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
				boolean downloading = cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING;
				// Current means this playlist is playing, this row is its current index and the
				// service is not stopped; a paused track counts.
				boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();

				// Download entries appear only for downloadable, non-live tracks with no file and
				// no download in progress.
				if (item.isDownloadable() && !item.trackType.isLiveStream() && !cacheItem.downloaded && !downloading) {
					menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
				}

				if (downloading) {
					menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}

				// A current playing track offers pause; every other row offers play.
				menu.add(current && audioService.isPlaying() ? MENU_GROUP_PAUSE : MENU_GROUP_PLAY, position, Menu.NONE,
						current && audioService.isPlaying() ? R.string.pause : R.string.play);

				if (current) {
					menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.stop);
				}

				if (current && !item.trackType.isLiveStream()) {
					menu.add(MENU_GROUP_START_OVER, position, Menu.NONE, R.string.audio_context_menu_play_from_start);
				}

				if (cacheItem.downloaded) {
					menu.add(MENU_GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	/** What the cache says of a track, for its row. */
	@Override
	public CacheItem getCacheItem(final String uri) {
		// Returns null when the cache service is not bound, unlike the context menu, which uses an
		// empty record.
		return cacheService != null ? cacheService.getItem(uri) : null;
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;

		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return soundTypeName;
	}

	/**
	 * Brings the cache states of the playlist items in line with the files on disk
	 * and the current playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the task reads the activity's playlist and services through it.
		 */
		Audio532102 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.cacheService != null) {
				boolean storageReady = DeviceState.isStorageAvailable();
				boolean networkReady = DeviceState.isNetworkAvailable();

				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item matches no row, so no row
					// counts as current.
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);

							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// Downloaded but the file is gone, or storage is unavailable: the
								// flag is cleared.
								if (cacheItem.downloaded) {
									if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.Status.NONE);
									}

									changed = true;
								}

								// The state comes from the record read before the updates above,
								// so a reset made in this pass is not seen here.
								CacheItem.Status state = cacheItem.status;

								if (networkReady && state == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
										activity.cacheService.queueDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
										&& (!playingThis || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							if (playingThis && isCurrent) {
								CacheItem.Status newState;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.Status.STREAMING;
									} else {
										newState = CacheItem.Status.PLAYING;
									}
								} else {
									// Neither playing nor paused, for example stopped: the current
									// row's state is left as it is.
									if (!activity.audioService.isPaused()) {
										continue;
									}

									newState = CacheItem.Status.PAUSED;
								}

								activity.cacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the playback service only the download flags are reconciled, with
					// the same rules as above.
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String url = audioItem.uri;

							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.downloaded) {
									if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}

									activity.cacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}

									if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.Status.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
