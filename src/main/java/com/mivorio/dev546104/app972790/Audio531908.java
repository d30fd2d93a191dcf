/*
 * Runs a screen that lists a fixed set of audio tracks, plays them through a bound AudioService
 * and tracks their downloads through a bound AudioCacheService. When the track resources allow
 * expansion, the playlist comes from Audio531908_PlaylistManager. That manager is driven by
 * intents and answers with local broadcasts, which PlaylistManagerReceiver handles; otherwise the
 * playlist is built at once from resource arrays. onStart binds both services and registers four
 * receivers, and onStop unbinds and unregisters them. Row clicks, the control bar, the options
 * menu and a per-row context menu all end in playTrack, in intents sent to the services, or in
 * mode changes. Shuffle and repeat modes are stored in shared preferences and applied to both the
 * local playlist and the service's playlist.
 */
package com.mivorio.dev546104.app972790;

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
 * Acts as the PlaylistAdapter's click, context-menu and cache-status source. Row taps arrive in
 * onItemClick, long presses arrive in onCreateItemContextMenu, and each row's cache record comes
 * from getCacheItem.
 */
public class Audio531908 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.CacheStatusSource {
    private static boolean featureEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from ResourceHelper, and it names the app in
     * share text when no track text is available.
     */
    int appNameRes = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Holds at most one running CacheSyncTask: startCacheSync cancels the previous one before
     * starting another, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The list this screen shows. On connect it is replaced by the service's own instance when
     * that is the same playlist, and after a load or expand broadcast by the manager's result.
     */
    private Playlist playlist;
    private boolean retainingInstance;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * refreshList and the player connection first sees both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once a playlist and the service are both present; cleared whenever
     * an auto-play is consumed.
     */
    private boolean pendingAutoPlayFirst;
    /**
     * Track and request code of a ringtone request that waits on a permission. Request codes 1, 2
     * and 3 stand for ringtone, notification sound and alarm sound. Both fields go back to -1 once
     * the request is served, refused or cancelled.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;

    /**
     * Last text passed to setTrackTitle. It goes into the saved state so the title line comes back
     * after recreation, and several checks compare it with the no_track text.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * True from the bindService call until onStop, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean bindRequested = false;

    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then expands the item.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh entry in the options menu; it follows playlistExpandable.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both tints are recomputed by applyColors; these start values stand until then.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;

    /**
     * Background colour of the control bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    private boolean shareMenuEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both service references come from the binders in the ServiceConnection callbacks. The bound
     * flags beside them are set on connect and cleared on disconnect or in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioService audioService;
    private boolean serviceBound = false;
    private AudioCacheController pendingCallback;
    /**
     * True while the track info dialog (id 2) is open. It is saved in the instance state so that
     * the dialog, and a load age of 0, survive recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev546104.app972790.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app972790.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status change, deleted and loaded actions.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache record changed, so the rows showing it are redrawn.
            if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * These flags gate the ringtone, notification, alarm and share entries, both when the context
     * menu is built and when an entry is handled.
     */
    private boolean contextRingtone = true;
    private boolean contextNotificationSound = true;
    private boolean contextAlarmSound = true;
    private boolean contextShare = true;

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Records the request before showing the dialog, so onActivityResult for request code 50 can
     * resume it once the user returns from the system settings screen.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // canWriteSettings is true below API 23, so this path runs only on API 23
                        // and up, where this settings screen exists; it is opened for this package
                        // with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app972790"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Any answer other than OK drops the pending request, so a later result
                        // with code 50 has nothing to resume.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Second gate of the ringtone chain, after the write settings check. Without the external
     * storage permission it either shows a rationale dialog or asks directly; with the permission
     * it starts the ringtone service at once. requestCode doubles as the permission request code,
     * so onRequestPermissionsResult maps 1, 2 and 3 back to the ringtone type.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode when the button is pressed; it still
                                // holds the requestCode stored at the top of the method.
                                ActivityCompat.requestPermissions(Audio531908.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt is shown directly; its answer
                // arrives in onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held, so the code picks the ringtone type. A code other
            // than 1, 2 or 3 starts nothing but still clears the pending request below.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE returns
     * false. The result hides the ringtone entry and refuses the ringtone type in
     * startSetRingtone.
     */
    private boolean hasPhone() {
        TelephonyManager tele = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tele == null || tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Keys for the values written in onSaveInstanceState and read back in onCreate;
     * BUNDLE_START_PROGRESS_WHEN_ACTION_READY carries refreshInProgress.
     */
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Asks the playlist manager service to read the playlist JSON file, passing the age limit
     * through. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev546104.app972790.Audio531908.PlaylistManager.action.LOAD",
                null,
                this, Audio531908_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", "Audio531908_playlist.json");
        loadIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Asks the manager service to rebuild the playlist from the four track resource arrays and to
     * save it afterwards. The answer arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast
     * carrying ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev546104.app972790.Audio531908.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio531908_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio531908/playlist_972790_546104_531908";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The built playlist carries the current shuffle and repeat modes and this class's name as
        // id. It is handed to the manager before the service is started with the intent.
        Audio531908_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILES_RES_ID", R.array.Audio531908_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio531908_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio531908_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio531908_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", "Audio531908_playlist.json");
        expandIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the refresh spinner now, or marks it to be shown once the menu exists.
        updateRefreshProgress();
    }

    /**
     * Attaches or updates the adapter, starts a cache sync, restores the saved scroll position,
     * then consumes any pending auto-play. The auto-play runs only when the service is stopped, or
     * paused on another playlist. For example, with the service paused on this same list, the
     * pending track is dropped without playing and the paused track is left as it is.
     */
    private void refreshList() {
        // Returns quietly while the list view is not yet found.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio531908));
            ((PlaylistAdapter) recyclerView.getAdapter()).cacheStatusSource = this;
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new or changed playlist needs its cache records reconciled; startCacheSync does
        // nothing while the cache service is unbound.
        startCacheSync();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row index stored by savePlaybackState; 0 when none was stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                pendingAutoPlayFirst = false;
            } else if (pendingAutoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
                pendingAutoPlayFirst = false;
            }
        }
    }

    /**
     * Order matters here. The control bar is inflated before its buttons are looked up, and the
     * list view and layout manager are set before the non-expandable branch calls refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio531908_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id its own root declares.
            controlStub.setInflatedId(View.NO_ID);
            View controlsRoot = controlStub.inflate();
            if (controlsRoot == null)
                controlStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = ResourceHelper.getAppNameRes(this);

        boolean restoringTrackInfo;
        // Restores the track info fields, the title line and the refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // A track info fetch that was under way also counts as restoring.
            if (gettingTrackInfo != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            // The spinner cannot be shown yet because the menu is not built; onCreateOptionsMenu
            // reads this flag.
            refreshInProgress = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // brings the playlist once the receiver is registered in onStart.
        if (!Audio531908_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager asynchronously; all others are built
            // here from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio531908_track_types, R.array.Audio531908_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Loads the saved playlist, accepting one up to a day old.
                // While track info is shown or being restored, the age limit passed is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the playlist synchronously from the track files, titles, descriptions and
                // types arrays, using the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio531908/playlist_972790_546104_531908";
                expander = expander.fromResources(this,
                        R.array.Audio531908_track_files, R.array.Audio531908_track_titles,
                        R.array.Audio531908_track_descriptions, R.array.Audio531908_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On first creation the flags are recomputed; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio531908_track_types, R.array.Audio531908_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Only an expansion in progress shows the spinner; a plain load does not.
            if (Audio531908_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
            rotation = disp.getRotation();

        // -1 makes applyColors derive the control colours from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Builds "title (album, artist, year)", leaving out missing parts and their commas. It appends
     * the URI for web links, falls back to the URI when there is no title, and wraps the result in
     * the listening_to string. For example, title "Song" with no album, artist "A" and year "1999"
     * gives "Song (A, 1999)". A null item, or one with neither title nor URI, is wrapped as an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear)
                                title += ", " + year;
                        } else {
                            if (hasYear)
                                title += year;
                        }
                    }
                    title += ")";
                }

                // Only the titled branch appends the link; an untitled item already shows its URI.
                if (item.isWebLink()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                nowPlaying = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = uri;
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Items not marked handled go to the superclass, and false is returned only when the
     * superclass also declines. The shuffle cases leave handled false, so after changing the mode
     * the item is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.refresh: {
                // Stores the scroll position and current track before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share:
                handled = true;

                String nowPlaying = "";

                // Share text comes first from the service when a track is loaded; this skips the
                // no_track text and appends the URI of a web link. Otherwise it comes from the
                // local playlist's current item, and failing both, from the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String playbackText = audioService.getNowPlayingText();
                    if (playbackText != null && playbackText.length() > 0 && !playbackText.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, playbackText);
                    AudioItem station = audioService.getCurrentItem();
                    if (station != null && station.isWebLink()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += station.uri;
                    }
                } else if (playlist != null) {
                    // An index of -1 means there is no current track, and the text stays empty.
                    int curPlaying = playlist.getCurrentIndex();
                    if (curPlaying != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameRes));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                // Without a playlist these repeat cases change nothing and the item falls through
                // to the superclass.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // Sends the service its stop action; nothing happens while no service was ever
            // connected.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    /**
     * One Toast is reused, so rapid mode changes replace the shown text instead of queuing
     * separate toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this screen's playlist; for example, while the service plays another list,
     * play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingCurrentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingCurrentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL. valueOf throws on a name that is not a
     * constant rather than returning null, so the playlist and service fallbacks are reached only
     * when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as both the default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * A named preferences file, separate from the getPreferences file that holds listIndex,
     * playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app972790.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local list first, shuffling it for SHUFFLE, then to the service's
     * list. The service's list is shuffled only when it does not share its order with the local
     * one, so a service already holding the freshly shuffled order keeps it. The mode is then
     * shown, stored with a synchronous commit, and announced when toastText is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needToShuffle = true;
                if (playlist != null)
                    needToShuffle = !servicePlaylist.sharesOrderWith(playlist);
                if (needToShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SEQUENTIAL and any unlisted mode restore the shuffle drawable in the active tint; SHUFFLE
     * keeps the current drawable and switches to the normal tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat drawable in the active tint, ALL_TRACKS the same drawable in the normal
     * tint, and ONE_TRACK the repeat-one drawable in the normal tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the local list through its field; both are
     * set before the icon and the stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached under the "material"
        // theme.
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio531908_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Share is either pinned to the action bar with its icon or removed. The refresh item is kept
     * only when refreshNeeded, and it is stored so the spinner can be expanded on it; a spinner
     * requested earlier is shown now. The superclass's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries that match the stored modes each time the menu opens; the return
     * value is only the superclass's answer.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem mi;
        boolean retValue = false;

        mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                boolean shuffleOff = mode == Playlist.ShuffleMode.SEQUENTIAL;
                int id = shuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mi = subMenu.findItem(id);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    // default is listed before OFF, so any unexpected mode checks the Off entry.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                mi = subMenu.findItem(id);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        if (super.onPrepareOptionsMenu(menu))
            retValue = true;

        return retValue;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play hands this screen's playlist to the service before starting, so pressing it takes
     * playback over from any other list. Prev and next move the service only when it already holds
     * this list.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this, audioService.getClass());
                // Plays the playlist's current track, or index 0 when no playlist exists.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.mivorio.dev546104.app972790.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (viewId == R.id.prev) {
            // When the service holds this list, it steps itself; otherwise only the local cursor
            // moves, the rows are redrawn and nothing starts playing. isPlayingCurrentPlaylist
            // also checks audioService for null, so the service calls here always have a service.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, taking the current mode from preferences.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    /**
     * Code 50 is the return from the write settings screen. With the permission now granted, a
     * recorded request resumes at the storage permission step; without it, the request is dropped.
     * Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Below API 23 there is no runtime check, and writing system settings is taken as allowed.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= 23)
            canSet = Settings.System.canWrite(this);
        return canSet;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu puts the playlist position in each entry's item id.
        int pos = item.getItemId();
        if (pos == -1) {
            // No item position attached to this menu entry
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group ids pick the action and the item id carries the playlist position.
        // onCreateItemContextMenu adds groups 1 to 4, 6 and 11 to 19; any group not listed below goes
        // to the superclass. Cases that break instead of returning still report the item as
        // handled.
        switch (groupId) {
            // Play entries start the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(pos);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Ringtone, notification and alarm entries pass the write settings check first;
            // setRingtoneWithPermission then checks storage, and request codes 1 to 3 select the
            // ringtone type.
            case 1:
                if (contextRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, pos);
                    } else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;

            case 2:
                if (contextNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, pos);
                    } else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;

            case 3:
                if (contextAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, pos);
                    } else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;

            // Shares the text of the chosen row, not of the track the service is playing.
            case 4:
                if (contextShare) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameRes));

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // gettingTrackInfo is set before showDialog(3) because onPrepareDialog for that dialog
            // reads it to start the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Play from start. When the row is the service's current track on this same list,
            // playback seeks to 0 and the stored position is reset. For any other row only the
            // stored position in the cache is reset, which needs the bound cache service. Rows are
            // redrawn only when something changed.
            case 18: {
                boolean refreshed = false;

                if (audioService != null && playlist != null) {
                    boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (playingCurrentList) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(pos), 0);
                        }
                        refreshed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(pos), 0);
                            refreshed = true;
                        }
                    }

                    if (refreshed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Pause and stop act only when the row is the current track of the list the service
            // holds. Otherwise the entry falls to the break below and is still reported as
            // handled.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playingCurrentList = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(pos);
                    if (playingCurrentList) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playingCurrentList = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(pos);
                    if (playingCurrentList) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;
            }

            // Deletes the row's download directly when the cache service is bound; otherwise a
            // DELETE intent starts the cache service with the track URI.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app972790.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app972790.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            }

            // Download and play. A PendingIntent for the play action carries the row index,
            // playlist id, manager action prefix, title, and a nested PendingIntent that reloads
            // the playlist file. It is handed to the cache service as the autoplay intent of the
            // download. Live streams and tracks that cannot be downloaded do nothing.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        boolean needsDownload = audioItem.isDownloadable() && !audioItem.trackType.isLiveStream();
                        if (needsDownload) {
                            // A fresh request code for each PendingIntent keeps them distinct;
                            // with flags 0, a matching earlier PendingIntent would otherwise be
                            // returned with its old extras.
                            int requestCode = IdGenerator.nextId();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev546104.app972790.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app972790.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio531908_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev546104.app972790.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio531908_PlaylistManager.createLoadIntent(this,
                                    "Audio531908_playlist.json");
                            playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri, false, true, pi);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev546104.app972790.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it this entry does nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            // Queues the download without autoplay, either directly or through a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        boolean needsDownload = audioItem.isDownloadable() && !audioItem.trackType.isLiveStream();
                        if (needsDownload) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app972790.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Tears down what onStart set up. The playlist is saved when expandable and the manager is
     * idle, and the cache sync is cancelled. Both services are unbound, and all four receivers are
     * unregistered and set to null so onStart creates them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio531908_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is reset together with serviceBound so the next onStart binds again; a
        // bind still waiting for its connection is undone too. The next connection restarts the
        // blink of a paused track.
        stopTimeBlink();
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache binding is released and cacheBound reset, so the next onStart binds again.
        unbindService(cacheConnection);
        cacheBound = false;

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes the next lookups find them again. A null
        // trackTitleView also makes updatePlaybackUi rewrite the title, and a null seekBar ends
        // the progressUpdater chain.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears the pending flag, so a refresh still running is no
        // longer shown.
        stopRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position and track state whenever the screen leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row under "listIndex", or 0 when no row is fully visible. The
     * playback state name and current index are added only while a playlist exists. Does nothing
     * before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        firstItem = firstItem != -1 ? firstItem : 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstItem);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Codes 1, 2 and 3 come from setRingtoneWithPermission and start the matching ringtone type
     * for the stored track. An empty result array, as when the prompt is interrupted, starts
     * nothing. Other codes go to the superclass, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable list, an expanded playlist is expanded again and a saved one is
     * loaded again, accepting a file up to a day old. Other manager states send nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetAdState();

            PlaylistStatus status = Audio531908_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * gettingTrackInfo is written only while a fetch is under way. The scroll offset is read from
     * the live dialog view, since trackInfoScrollY is not updated while the user scrolls.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, gettingTrackInfo);

        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    private void stopRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshInProgress = false;
    }

    /**
     * With the menu built, the spinner is expanded now and the flag cleared; without it, the flag
     * is set so onCreateOptionsMenu expands the spinner. For example, expandPlaylist called from
     * onCreate finds refreshItem null and leaves refreshInProgress true.
     */
    private void updateRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        refreshInProgress = refreshItem == null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Brings the control bar in line with the service. While the service holds this playlist, the
     * seek bar is enabled, sized to the track's duration and positioned, and a seek listener is
     * attached. The title is filled when missing, and the one-second updater starts if playing.
     * Otherwise the bar is reset, the no_track text is shown, blinking stops and the rows are
     * redrawn. Nothing happens when the seek bar is not in the layout.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        boolean playingCurrentPlaylist = audioService != null && isPlayingCurrentPlaylist();

        if (audioService != null && playingCurrentPlaylist) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when none is shown yet or it shows the no_track
                // text, so a more specific text from a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int currentPosition = audioService.getCurrentPosition();
                String currentTime;
                // -1 means the service has no position yet, shown as 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                int totalTime = audioService.getDuration();
                String totalTimeFormatted = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                setTotalTime(totalTimeFormatted);

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    // Starts the once-a-second refresh handled by progressUpdater.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set again on each call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service holds this list; the time
                    // label follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // NO-OP
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // NO-OP
                }
            });

            // Play and pause follow the service's live playing flag here.
            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            // Rows are redrawn to match the idle player.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * On connect, the service's playlist and this screen's are reconciled. A service with no
     * playlist receives this one; one holding the same playlist has its instance adopted here, so
     * both share index and state; a service on another list is left alone. Any pending auto-play
     * then starts without the stopped-or-paused check that refreshList applies.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceRef; later steps check audioService for
            // null before calling it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            boolean playingCurrentPlaylist = audioService != null && isPlayingCurrentPlaylist();
            // A paused track of this list shows the blinking time, as the Paused broadcast would.
            if (playingCurrentPlaylist && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null)
                    timeBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on, this screen and the service work on the same Playlist
                        // object.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlayFirst = false;
                } else if (pendingAutoPlayFirst) {
                    playTrack(0);
                    pendingAutoPlayFirst = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference, and playTrack rebinds
        // when it sees serviceBound false.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at its shared data file and this screen's own cache
     * file is merged in. A sync then runs so the rows reflect the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.loadAndMerge("Audio531908_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending callback does not outlive the connection.
            pendingCallback = null;
        }
    };

    /**
     * "Playing" here means only that the service holds the same playlist; the service may be
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reconciles the rows with the cache once the cache service is bound and a playlist is there;
     * a sync still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            if (cacheTask != null)
                cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /** What the cache says of a track, for its row. */
    @Override
    public CacheItem getCacheItem(String uri) {
        return cacheService != null ? cacheService.getItem(uri) : null;
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise the file at
     * the cache service's path for that name must exist on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Binds both services and registers the four receivers, each only when not already done,
     * mirroring the teardown in onStop. The service may not be connected yet when updatePlaybackUi
     * runs at the end, so the idle state shows until playerConnection refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev546104.app972790.audio.action.START",
                    null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action with player type 0
            // travels in the bind intent.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered with the local broadcast manager, so they get only broadcasts
        // sent inside this app.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_STATUS_CHANGE);
            filter.addAction(AudioCacheService.ACTION_DELETED);
            filter.addAction(AudioCacheService.ACTION_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app972790.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app972790.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app972790.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app972790.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app972790.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app972790.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app972790.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app972790.Audio531908.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app972790.Audio531908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app972790.Audio531908.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app972790.Audio531908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app972790.Audio531908.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Posts itself again every second while the service reports playing. The chain ends on its own
     * when playback stops, when the service is gone, or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying)
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Alternates on each blink tick.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from the track info tasks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Leaves the time visible, since the blink may have stopped on the hidden phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current time between visible and invisible; it is started while a track
     * of this list is paused.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * RecyclerView reports NO_POSITION as -1, so negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor first, so the row shows as current even when nothing can start.
     * Playback starts only when the adapter has an item at that index and a service reference
     * exists. The service then gets this playlist, a cleared error count and auto-resume off,
     * followed by the play action with the index.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);

                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev546104.app972790.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);
                // Clearing the title view makes the next updatePlaybackUi write the new track's
                // title.
                trackTitleView = null;

                // Reached after a disconnect, when audioService is still set but serviceBound was
                // cleared; binding again with the same intent brings a fresh connection.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Stops a running track info fetch and drops the references that it and the service would
     * otherwise keep.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Reconciles each playlist row's cache record with the files on disk and with the player, off
     * the main thread. The Boolean result says whether any record changed, and onPostExecute
     * redraws the rows only then. Cancelling stops the loop between rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio531908 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Storage and network are checked once per pass, not per row.
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean networkAvailable = DeviceState.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, comparing against an empty item means
                    // no row counts as current.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded loses the mark when its file is
                                // missing or storage is unavailable. A record with status
                                // DOWNLOADED but no mark gains the mark when its file exists, or
                                // drops to NONE otherwise. For example, a track deleted outside
                                // the app while marked downloaded ends up not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads are submitted again when the network is up,
                                // provided the track is downloadable and not live.
                                if (networkAvailable && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the player's live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves it
                            // untouched.
                            if (playingThisList && isCurrent) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded mark is reconciled, by the same rules
                    // as above; play statuses are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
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
            return Boolean.valueOf(changed);
        }

        /**
         * A cancelled task does not touch the views.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            if (isCancelled())
                return;

            boolean changed = b.booleanValue();
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the player's broadcasts only while the service holds this screen's playlist;
     * broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev546104.app972790.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev546104.app972790.extra.STATE");
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing takes the title from the service and resets the controls for a new
                    // track, with pause shown.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the position shown but makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null)
                            timeBlinker.start();

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change, so each row's status follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev546104.app972790.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the extra is absent.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev546104.app972790.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev546104.app972790.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app972790.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track text. A non-empty text that arrives while the
                // player is stopped blanks the title, unless the title already shows the no_track
                // text.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    boolean stopped = audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped;
                    if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev546104.app972790.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app972790.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev546104.app972790.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * A textColor of -1 derives the normal tint as the contrast colour of the toolbar theme's
     * background; with no toolbar theme, the previous tint stays. The active tint, used on the
     * shuffle and repeat indicators, is a secondary colour of that background, or the normal tint
     * when there is no theme.
     */
    private void applyColors(int textColor) {
        if (textColor != -1) {
            normalColor = textColor;
        } else {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int darkColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
                normalColor = ThemeUtils.getContrastColor(darkColor);
            }
        }

        activeColor = normalColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int darkColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
            activeColor = ThemeUtils.getSecondaryColor(darkColor, normalColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);


        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(normalColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(normalColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(normalColor);
    }

    /**
     * A toolbarColor of -1 leaves the control bar background unchanged; the text colour is applied
     * in any case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(textColor);
    }

    /**
     * Entries use the group id for the action and the item id for the position, both read back in
     * onContextItemSelected. An invalid position adds nothing. The track info entry and all cache
     * and player entries need an item at that position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone.
            if (contextRingtone && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (contextNotificationSound)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (contextAlarmSound)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (contextShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            if (item != null) {
                // The download entries follow the track's cache record, the player entries the player.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
                boolean downloading = cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING;
                // The current row of the list the service holds counts only while the player is
                // not stopped; isPlayingCurrentPlaylist ensures audioService is set before its
                // calls.
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
                // Download entries appear for downloadable, non-live tracks that are neither
                // downloaded nor already queued or downloading.
                if (item.isDownloadable() && !item.trackType.isLiveStream() && !cacheItem.downloaded && !downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                boolean playing = current && audioService.isPlaying();
                // One entry toggles between pause (16) while this row plays and play (14)
                // otherwise.
                menu.add(playing ? 16 : 14, position, 0, playing ? R.string.pause : R.string.play);
                if (current)
                    menu.add(17, position, 0, R.string.stop);
                if (current && !item.trackType.isLiveStream())
                    menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
                if (cacheItem.downloaded)
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Track info state: the running task, the item being fetched, the dialog's view, and the texts
     * and scroll offset it shows. All of it except the task and the view is kept in the saved
     * state.
     */
    TrackInfoTask infoTask;
    AudioItem gettingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * volatile, so a value written on another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * Receives the result of a stream fetch, possibly off the main thread. The task fields are
     * cleared at once. The dialog text is built on the UI thread through the handler, which then
     * closes the progress dialog and opens the info dialog. A null or empty info gives just the
     * item title and no station section.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // line.separator gives the platform's line break.
                    String crlf = System.getProperty("line.separator");

                    String stationInfo = "";
                    // The empty info is recognised by identity with the shared empty instance.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        // With a song title, the track title, a blank line and the song go on
                        // separate lines; for example "Radio X", "", "Song".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + crlf
                                + crlf + info.getSongTitle()
                                : audioItem.title;
                        // A non-zero status reads as online; the following lines add current, peak
                        // and maximum listeners and the bitrate.
                        stationInfo = getString((info.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + crlf
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.reportedListeners);
                        stationInfo += crlf
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        stationInfo += crlf
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        stationInfo += crlf
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }

                    // Stream info has no artist, album or year, so those sections are hidden.
                    trackInfoShoutcast = stationInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A new result always opens scrolled to the top.
                    trackScrollReset();

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. A null URI returns false, so the
     * info is shown without a fetch.
     */
    private boolean differsFromLastBad(String uri) {
        boolean newStation = false;

        if (uri != null) {
            // Is this a different station than the last one that had no track info?
            if (!uri.equals(lastBadHtml)) {
                newStation = true;
            }
        }

        return newStation;
    }

    void trackScrollReset() {
        trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 fills each section from the stored fields and restores the scroll offset; heading,
     * divider and text are shown together only when the text is non-empty. Dialog 3 starts the
     * fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    String title = "";

                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title is replaced with the track_has_no_title text.
                        title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View shoutheading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutline = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutheading != null)
                            shoutheading.setVisibility(View.VISIBLE);
                        if (shoutline != null)
                            shoutline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutheading != null)
                            shoutheading.setVisibility(View.GONE);
                        if (shoutline != null)
                            shoutline.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View descheading = trackInfoView.findViewById(R.id.description_heading);
                    View descline = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descheading != null)
                            descheading.setVisibility(View.VISIBLE);
                        if (descline != null)
                            descline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so it runs after the new text is laid out; before that,
                                // the content may be too short to reach the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descheading != null)
                            descheading.setVisibility(View.GONE);
                        if (descline != null)
                            descline.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            // Runs each time the progress dialog is prepared, including when the activity restores
            // managed dialogs after recreation. gettingTrackInfo is kept in the saved state, which
            // lets the fetch start again. Live streams use StreamMetadataTask, assets use
            // AssetMetadataTask, and anything else uses RemoteMetadataTask. A stream's result arrives
            // in showTrackInfo, a file's tags in Audio531908TrackInfoLoadedCallback.
            case 3: {
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A stream matching the last URI without track info is shown from what is
                        // already known, without a new fetch.
                        if (differsFromLastBad(item.uri)) {
                            gettingTrackInfo = item;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new Audio531908TrackInfoActionListener(this, item));
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                            return;
                        }
                        handler.post(new Audio531908ShowTrackInfoRunnable(this, item));
                        return;
                    }

                    gettingTrackInfo = item;
                    TrackInfoCallback callback = new Audio531908TrackInfoLoadedCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder, when set and not empty, prefixes the asset
                            // path; for example, folder "music" and URI "a.mp3" open
                            // "music/a.mp3".
                            path = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Audio531908UnableToGetTrackInfoRunnable(this));
                            }
                            return;
                        }
                    }

                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                    infoTask = remoteTask;
                    remoteTask.execute(item.uri);
                    return;
                }

                // With no item to fetch, such as after recreation without a fetch in progress, the
                // progress dialog is closed and an error shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio531908.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Dialogs are managed: each id is created here once and prepared in onPrepareDialog each time
     * it is shown. The track info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it. Closing that dialog by either route clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the item, so
                // a recreation does not start it again.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Needs mounted external storage and a valid row. Live streams are refused for every type, and
     * the ringtone type is refused on devices without a phone. Otherwise SetRingtoneService is
     * started with the item, the playlist folder and the type; it reports back through
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    String typeName = getTypeLabel(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev546104.app972790.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev546104.app972790.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev546104.app972790.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            String typeName = getTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getTypeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Loads the content ad again after the superclass handles the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * Moves the service onto a freshly loaded playlist while keeping its place. A service whose
     * list matches neither the current local list nor the new one keeps its own list. Otherwise
     * the service's current item is located in the new list, first as an item and then by URI, and
     * becomes its current index. The service's playback state is copied, then the service receives
     * the new list; a service with no playlist receives it directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it still points to the item the
                    // service is on; otherwise the item is searched for, and a result of -1 leaves
                    // the index unchanged.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOf(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Takes the manager's results. Whether the service follows this screen is decided before the
     * playlist field is replaced, since afterwards the comparison would be with the new list; a
     * service without a playlist counts as following. Loaded and expanded lists both get the
     * stored modes, a service sync and a list refresh.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app972790.Audio531908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingCurrentList = false;
                Playlist servicePlaylist = audioService != null
                        ? audioService.getPlaylist()
                        : null;
                if (audioService != null) {
                    playingCurrentList = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager holds the result as its current playlist; a null result leaves this
                // screen unchanged.
                Playlist newPlaylist = Audio531908_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back to the playlist file.
                    savePlaylist();
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();
                    boolean playingCurrentPlaylist = audioService != null && isPlayingCurrentPlaylist();
                    if (playingCurrentPlaylist && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev546104.app972790.Audio531908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app972790.Audio531908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                Playlist servicePlaylist = audioService != null
                        ? audioService.getPlaylist()
                        : null;
                if (audioService != null) {
                    updateService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio531908_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Expanded lists are not saved here; the expand request already asked the
                    // manager to save.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                }
                // The spinner stops even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.mivorio.dev546104.app972790.Audio531908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev546104.app972790.Audio531908.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText hides the field of the same name.
                String statusText = intent.getStringExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error affects this screen, by stopping the
                            // spinner.
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager, then sends the save request naming the same file
     * that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev546104.app972790.Audio531908.PlaylistManager.action.SAVE",
                null,
                this,
                Audio531908_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", "Audio531908_playlist.json");
        Audio531908_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
