/*
 * Robolectric tests that drive the Audio532102 screen as a user would and then check what the
 * in-process services did. setUp makes the real AudioService and AudioCacheService objects answer
 * the screen's bind calls. It runs AsyncTasks inline and turns asset file descriptors into
 * "asset@offset" data sources so the shadow player knows the bundled tracks. runServices hands
 * each started intent to the playlist manager or the player and returns the rest unrun. pick opens
 * a row's context menu the way a long-press does. The tests then assert on player and cache state,
 * toasts, dialogs and the intents the screen sends out.
 */
package com.mivorio.dev546104.app972790;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The jobs of the screen Audio532102 where its code differs from the first screen's. */
@RunWith(RobolectricTestRunner.class)
public class Audio532102Test {

    /**
     * Address of the third row's remote track. It is the cache key for that row and appears in the
     * row's share text and metadata registration.
     */
    private static final String REMOTE = "http://localhost:8080/evening.mp3";

    private Application app;
    /**
     * These are the actual service objects the screen binds to, so assertions read the same state
     * the screen changes.
     */
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio532102> controller;
    private Audio532102 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AudioServiceTest.newLocalBroadcastManager();
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each AsyncTask runs on the calling thread, so work such as a metadata lookup finishes
        // inside the click that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every asset descriptor becomes a string key made from its start offset; for example, an
        // asset starting at byte 1234 becomes "asset@1234". asset() builds the same key, so
        // registrations match what the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : new String[]{"welcome.mp3", "tones.mp3"}) {
            // MediaInfo(1000, 0) gives each bundled track a 1000 ms duration and no preparation
            // delay. The seeks below must stay inside that range.
            ShadowMediaPlayer.addMediaInfo(asset(asset), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The intent must match the one the screen binds with, including ACTION_START, or the bind
        // gets no binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // setup() takes the screen through create, start and resume. runServices then processes
        // what that startup requested.
        controller = Robolectric.buildActivity(Audio532102.class).setup();
        screen = controller.get();
        runServices();
        list = screen.findViewById(R.id.recycler);
        // A RecyclerView creates child views only after measure and layout. The 480x800 area holds
        // all four rows, so getChildAt(i) is row i.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    private DataSource asset(String name) throws Exception {
        // The asset is opened only to read its start offset, and the descriptor is closed once the
        // key is built.
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio532102/" + name)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    /** Runs the started services as the system would; returns the intents for the others. */
    private List<Intent> runServices() {
        List<Intent> others = new ArrayList<>();
        // The loop runs until the started-service queue is empty. A service started while handling
        // one intent is handled in a later pass.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // Each playlist-manager intent gets a fresh IntentService. Player intents go to the
            // shared player. Intents for any other component are collected unrun, in start order.
            if (name.equals(Audio532102_PlaylistManager.class.getName()))
                Robolectric.buildIntentService(Audio532102_PlaylistManager.class, intent).create().handleIntent();
            else if (name.equals(AudioService.class.getName()))
                player.onStartCommand(intent, 0, 1);
            else
                others.add(intent);
            // The main looper is idled after each intent, so callbacks it posted land before the
            // next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    /** Long-presses a row and picks an entry of its menu; false when the menu lacks it. */
    private boolean pick(int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Layout is redone because earlier steps may have rebound the rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // createContextMenu asks the row's registered listener to fill the builder, just as a
        // long-press would.
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared with the localized string. When no entry matches, nothing is
            // selected and the method returns false.
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    private String shown(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private String sharedText() {
        // This consumes the next started activity, so it must be called right after the action
        // that shared.
        return shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void select(int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onOptionsItemSelected(menu.findItem(id));
        // Services are run after the selection, because menu items act through started services.
        runServices();
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt() {
        // The four rows are: Welcome and Four Tones (bundled), Good Evening (remote) and the live
        // stream.
        assertEquals(4, list.getAdapter().getItemCount());
        list.getChildAt(1).performClick();
        runServices();
        assertTrue(player.isPlaying());
        assertEquals("Four Tones", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser=true makes the change act like a drag; 700 is within the 1000 ms duration.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(700, player.getCurrentPosition());
        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(player.isPaused());
        screen.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(player.isPlaying());
        // Starting from Four Tones (row 1), previous goes back to Welcome and next returns to Four
        // Tones.
        screen.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Welcome", player.getNowPlayingText());
        screen.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Four Tones", player.getNowPlayingText());
    }

    @Test
    public void playFromTheStartIsOfferedForAPlayingFileNotForTheStream() {
        // The stream's address comes from a string resource. It needs media info so that tapping
        // row 3 actually plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen.getString(R.string.Audio531908_live_stream)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        list.getChildAt(1).performClick();
        runServices();
        assertTrue(pick(1, R.string.audio_context_menu_play_from_start));
        // The rows are laid out again because the first click rebound them.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(3).performClick();
        runServices();
        assertTrue(player.isPlaying());
        // The stream row is playing but still lacks the play-from-start entry.
        assertFalse(pick(3, R.string.audio_context_menu_play_from_start));
    }

    @Test
    public void shuffleAndRepeatCycleAndOutliveTheScreen() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Two repeat taps are needed to reach repeating all tracks.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // The modes are held in the player service, which outlives the screen, so a freshly built
        // screen must read them back.
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio532102.class).setup().get();
        runServices();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The menu's check marks are set only when this is called, so it is invoked by hand.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void menuSharesRefreshesAndStops() {
        list.getChildAt(1).performClick();
        runServices();
        select(R.id.share);
        assertEquals("Listening to Four Tones", sharedText());
        // The item is selected without runServices, so the request can be peeked at before it is
        // handled.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        runServices();
        // After expansion the playlist still has four rows.
        assertEquals(4, list.getAdapter().getItemCount());
        select(R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void trackInfoShowsTheTagsOfBundledAndRemoteFiles() throws Exception {
        // Tags are registered for the bundled first row and the remote third row, each keyed the
        // way its retriever opens it.
        ShadowMediaMetadataRetriever.addMetadata(asset("welcome.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        assertTrue(pick(0, R.string.audio_context_menu_track_info));
        assertEquals("Welcome", shown(R.id.title_text));
        assertEquals("Mivorio", shown(R.id.artist_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2); // Robolectric's showDialog prepares a dialog only when it creates it
        // The remote row goes through the same dialog, which removeDialog forced to be rebuilt.
        assertTrue(pick(2, R.string.audio_context_menu_track_info));
        assertEquals("Good Evening", shown(R.id.title_text));
        assertEquals("2024", shown(R.id.year_text));
    }

    @Test
    public void aTurnWhileABundledTracksInfoIsReadKeepsTheScreen() {
        // This executor drops tasks, so the lookup is still pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        assertTrue(pick(0, R.string.audio_context_menu_track_info));
        // recreate() destroys and rebuilds the activity, as a rotation would.
        screen = controller.recreate().get();
        screen.showDialog(3); // the system restores the lookup's dialog before the list is loaded
        runServices();
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The restored dialog still shows the first row's title once the list has loaded.
        assertEquals("Welcome", shown(R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationNow() throws Exception {
        // A real stream server on a free port plays a bundled file. Reading one byte makes this
        // connection count as a listener.
        try (StreamServer station = new StreamServer(0, new File("src/main/assets/Audio531908/tones.mp3"));
             InputStream listener = new URL("http://127.0.0.1:" + station.getPort() + "/stream").openStream()) {
            listener.read();
            // The stream item is placed in pendingItem directly, so showDialog(3) builds its
            // dialog for that item.
            screen.pendingItem = new AudioItem("http://127.0.0.1:" + station.getPort() + "/stream", "Radio", "Live",
                    null, null, null, AudioItem.TrackType.STREAM);
            screen.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server is already closed here, but the dialog's text was filled while it was
        // running.
        assertTrue(shown(R.id.title_text).endsWith("tones"));
        assertTrue(shown(R.id.shoutcast_text).startsWith("Online\nListeners: 1 (1 unique)"));
    }

    private void writeSettings(int mode) {
        // The WRITE_SETTINGS app-op mode for this uid and package decides whether the app may
        // change system settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void notificationSoundAsksForBothPermissionsFirst() {
        // The app starts without the settings permission, so the explanation dialog comes first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(pick(0, R.string.audio_context_menu_notification_sound));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // When the screen returns from the settings screen with the op allowed, it goes on to
        // request storage access with request code 2.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The ringtone service intent is the first one runServices leaves unrun.
        Intent set = runServices().get(0);
        assertEquals("Welcome", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertEquals(2, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    @Test
    public void rowShareTellsTheTrackAndItsAddress() {
        assertTrue(pick(2, R.string.audio_context_menu_share));
        assertEquals("Listening to Good Evening " + REMOTE, sharedText());
    }

    @Test
    public void downloadEntriesFollowTheCacheRecord() {
        // The stream row offers no download entry.
        assertFalse(pick(3, R.string.audio_context_menu_download));
        assertTrue(pick(2, R.string.audio_context_menu_download_and_play));
        // The second collected intent carries a PendingIntent that plays track 2, so the track
        // starts once the download finishes.
        PendingIntent play = runServices().get(1).getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        assertEquals(2, shadowOf(play).getSavedIntent().getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        // The record stays QUEUED because the download intents were collected, not run.
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(REMOTE).status);
        // Layout is redone so row 2 rebinds and shows its new cache status.
        list.layout(0, 0, 480, 800);
        assertEquals("Downloading", ((TextView) list.getChildAt(2).findViewById(R.id.row_cache)).getText().toString());
        assertTrue(pick(2, R.string.audio_context_menu_cancel_download));
        assertTrue(runServices().get(0).getAction().endsWith("FileDownloader.action.CANCEL"));

        // Once the record is marked downloaded, the menu offers delete instead of cancel.
        cache.setDownloaded(REMOTE, true);
        assertTrue(pick(2, R.string.audio_context_menu_delete_download));
        assertFalse(cache.getItem(REMOTE).downloaded);
    }

    @Test
    public void syncDropsTheDownloadedMarkOfAMissingFile() {
        // The record says downloaded, but no cached file exists. The stop/start cycle makes the
        // screen check its records and drop that mark.
        cache.setDownloaded(REMOTE, true);
        controller.stop().start();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.getItem(REMOTE).downloaded);
    }
}
