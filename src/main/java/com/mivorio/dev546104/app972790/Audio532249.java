/*
 * On creation the screen registers a local broadcast receiver and asks the playlist manager
 * service to load a saved list. A not-loaded answer makes it expand the list from resource arrays,
 * and any other answer shows the manager's current list. The audio service is bound from onStart
 * to onStop, and taps reach it only while bound. The track info menu item stores the item and
 * shows progress dialog 3, whose preparation starts a live stream, bundled file or remote file
 * lookup. Its callbacks fill the track fields and show dialog 2, where the uri takes the year's
 * place and the description stays hidden.
 */
package com.mivorio.dev546104.app972790;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio screen: its list comes through Audio532249_PlaylistManager, a tapped track plays through
 * AudioService, and a row's menu shows the track's info: its tags, address and a stream's figures.
 */
public class Audio532249 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Every action and broadcast name is this prefix plus a suffix, so the intents sent and the
     * filter registered in onCreate use the manager's own names.
     */
    private static final String MANAGER = Audio532249_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.mivorio.dev546104.app972790.PlaylistManager.extra.";
    /**
     * LOAD and EXPAND get the same file name, so the list saved after expanding is the one a later
     * LOAD reads.
     */
    private static final String FILENAME = "Audio532249_playlist.json";

    /**
     * Lookup branches post their runnables here, so those run after showDialog(3) has finished
     * rather than inside it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private final PlaylistManagerReceiver playlistReceiver = new PlaylistManagerReceiver();
    private RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Holds bindService's result, so onStop unbinds only a connection that was made.
     */
    private boolean bound;

    /**
     * The running lookup, kept so onDestroy and the progress dialog's cancel can stop it; null
     * while none runs.
     */
    TrackInfoTask infoTask;
    /**
     * Set before showDialog(3) and read when dialog 3 is prepared; result paths reset it to null.
     */
    AudioItem gettingTrackInfo;
    /**
     * Inflated once when dialog 2 is first created; null before that, which trackScrollReset
     * allows for.
     */
    private View trackInfoView;
    /**
     * Raised just before showDialog(2) and lowered by OK or cancel; dialog 2 copies the fields
     * only while it is up.
     */
    boolean trackDialogRequested;
    /**
     * Shown in the year section for every track type except ASSET.
     */
    String trackUrl;
    /** From the tags: a file's title tag, or the song a live stream plays now. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    /** A live stream's figures from its status page; the tag lookups leave it empty. */
    String trackShoutcast;
    /**
     * Decides in onPrepareDialog whether trackUrl is shown.
     */
    AudioItem.TrackType trackType;
    /** Uri of the last live stream with no status page or an HTTP error; it is not asked again. */
    volatile String failedStreamUri;

    /** Takes the manager's answers: a loaded or expanded list is shown, a list not loaded is expanded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only PLAYLIST_NOT_LOADED leads to expanding; LOADED and EXPANDED both take the else
            // branch.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // Each answer installs a new adapter over the manager's current list, replacing
                // any earlier one.
                playlist = Audio532249_PlaylistManager.getCurrentPlaylist();
                recyclerView.setAdapter(new PlaylistAdapter(Audio532249.this, Audio532249.this, Audio532249.this,
                        playlist, R.layout.audio_list_row_audio531908));
            }
        }
    }

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so onItemClick ignores taps until the service connects again.
            audioService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio532249_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Paired with the unregister in onDestroy, so answers that arrive while stopped still
        // reach the list.
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // Loads the saved list, accepting one up to 24 hours old; PLAYLIST_NOT_LOADED expands it.
        Intent loadIntent = new Intent(MANAGER + "action.LOAD", null, this, Audio532249_PlaylistManager.class);
        loadIntent.putExtra(EXTRA + "FILENAME", FILENAME);
        loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        startService(loadIntent);
    }

    /** Builds the list afresh from the four arrays; the manager saves it once expanded. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio532249/playlist_972790_546104_532249";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.id = getClass().getName();
        // The built list becomes current before the EXPAND request is sent.
        Audio532249_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent expandIntent = new Intent(MANAGER + "action.EXPAND", null, this, Audio532249_PlaylistManager.class);
        expandIntent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio532249_track_files);
        expandIntent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio532249_track_titles);
        expandIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio532249_track_descriptions);
        expandIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio532249_track_types);
        expandIntent.putExtra(EXTRA + "FILENAME", FILENAME);
        expandIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed; a failed bind leaves bound false.
        bound = bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class),
                playerConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        if (bound)
            unbindService(playerConnection);
        bound = false;
        // onServiceDisconnected is not called after an explicit unbind, so the reference is
        // dropped here.
        audioService = null;
        super.onStop();
    }

    /** Cancels a running lookup so its result opens no dialog on a destroyed screen. */
    @Override
    protected void onDestroy() {
        if (infoTask != null)
            infoTask.cancel(true);
        broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Plays the tapped track from this list; nothing plays before the service is bound. */
    @Override
    public void onItemClick(int position) {
        // The null check comes first, so isValidIndex is never reached with no list.
        if (playlist == null || !playlist.isValidIndex(position) || audioService == null)
            return;
        playlist.setCurrentIndex(position);
        // Redraws the rows after the current index changes.
        recyclerView.getAdapter().notifyDataSetChanged();
        // The list goes to the service before the play intent, so EXTRA_TRACK_INDEX is a position
        // in it.
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setAutoResume(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
        startService(playIntent);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            // Group 6 with the row position as item id; choosing row 2 later reads back id 2 and
            // playlist.getItem(2).
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /** Track info: the progress dialog starts the lookup in onPrepareDialog. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Other menu groups go to the superclass.
        if (item.getGroupId() != 6)
            return super.onContextItemSelected(item);
        // A list exists here, since the menu item is only added when it does.
        gettingTrackInfo = playlist.getItem(item.getItemId());
        // Android calls onPrepareDialog on every showDialog, so each request starts its own
        // lookup.
        showDialog(3);
        return true;
    }

    /** Shows a live stream's song and figures from its status page; TrackInfo2.empty() shows the address alone. */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        // Task and pending item are cleared before the progress dialog goes.
        infoTask = null;
        gettingTrackInfo = null;
        removeDialog(3);
        String crlf = System.getProperty("line.separator");
        trackUrl = item.uri;
        // The song title replaces the track's listed title; the item's own title is not used here.
        trackTitle = info.getSongTitle();
        trackShoutcast = "";
        // A reference comparison: only the exact object empty() returns skips the figures.
        if (info != TrackInfo2.empty()) {
            // Zero status reads offline, any other value online, followed by four lines: current
            // and reported listeners, peak, maximum and bitrate.
            trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.reportedListeners)
                    + crlf + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + crlf + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + crlf + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // A stream lookup gives no tags, so the artist and album sections are hidden.
        trackArtist = "";
        trackAlbum = "";
        // Kept so onPrepareDialog shows the stream's uri in the address section.
        trackType = item.trackType;
        trackScrollReset();
        // Raised before showDialog(2), since onPrepareDialog fills the view only while it is up.
        trackDialogRequested = true;
        showDialog(2);
    }

    /** A new result opens the info dialog at its top. */
    void trackScrollReset() {
        if (trackInfoView != null)
            trackInfoView.scrollTo(0, 0);
    }

    /** Shows one section of the info dialog, or hides its heading, line and text when empty. */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null or empty hides heading, line and text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setVisibility(visibility);
        // Set even when hidden, so no earlier result's text stays behind.
        textView.setText(text);
    }

    /**
     * Dialog 2 shows the fields the lookup set, a remote file's or stream's address in the year's
     * place and the stream's figures under the station. Dialog 3 starts the lookup for
     * gettingTrackInfo: a live stream's status page, or a bundled or remote file's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // With the flag down, a re-prepared dialog 2 keeps its contents.
        if (id == 2 && trackDialogRequested) {
            // A null or empty title shows the track_has_no_title string instead.
            boolean titled = trackTitle != null && trackTitle.length() > 0;
            ((TextView) trackInfoView.findViewById(R.id.title_text))
                    .setText(titled ? trackTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            // A bundled file passes "" and its address section is hidden; a live stream or remote
            // file shows its uri.
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text,
                    trackType != AudioItem.TrackType.ASSET ? trackUrl : "");
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
            // An empty string here means the description section is always hidden on this screen.
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, "");
        } else if (id == 3) {
            AudioItem item = gettingTrackInfo;
            // With no pending item no lookup starts; the posted runnable deals with it.
            if (item == null) {
                handler.post(new TrackInfoErrorRunnable(this));
            } else if (item.trackType.isLiveStream()) {
                // A null uri, or one equal to failedStreamUri, skips the status request and
                // applies the item without fetched data.
                if (item.uri != null && !item.uri.equals(failedStreamUri)) {
                    StreamMetadataTask streamTask = new StreamMetadataTask(new TrackLoadCallback(this, item));
                    // Stored before execute so a cancel right after start can reach the task.
                    infoTask = streamTask;
                    streamTask.execute(item.uri);
                } else {
                    handler.post(new ApplyTrackRunnable(this, item));
                }
            } else if (item.isAsset()) {
                try {
                    // Joins the list's folder and the item's uri, so folder "a" and uri "b.mp3"
                    // open "a/b.mp3".
                    AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + item.uri);
                    AssetMetadataTask assetTask = new AssetMetadataTask(new MetadataCallback(this, item));
                    infoTask = assetTask;
                    assetTask.execute(file);
                } catch (IOException e) {
                    handler.post(new ApplyTrackRunnable(this, item));
                }
            } else {
                // Any other track type sends its uri to the remote tag lookup.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(new MetadataCallback(this, item));
                infoTask = remoteTask;
                remoteTask.execute(item.uri);
            }
        }
    }

    /** Dialog 2 is the track info, dialog 3 the progress shown while looking it up. */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Inflated once and kept, since dialog 2 is never removed and its view is reused.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.address);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Lowering the flag on OK and cancel keeps later preparations from
                            // refilling the view until a new result.
                            trackDialogRequested = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackDialogRequested = false;
                        }
                    })
                    .create();
        }
        if (id == 3) {
            // Built anew after each lookup, since every result path removes dialog 3.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the lookup and clears its state, so the next request starts
                    // afresh.
                    if (infoTask != null)
                        infoTask.cancel(true);
                    infoTask = null;
                    gettingTrackInfo = null;
                    removeDialog(3);
                }
            });
            return progress;
        }
        // Other ids are left to the superclass.
        return super.onCreateDialog(id);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio532249_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isParentReachable() {
        return new MivorioActivity.ThemeChecker().isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
