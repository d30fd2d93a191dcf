/*
 * Tests the Audio532110 screen against a four-row playlist that setUp saves: two bundled assets, a
 * track from a loopback HTTP server that serves 20000 zero bytes, and a StreamServer playing a
 * bundled tone file. The AudioService and AudioCacheService are built directly and registered as
 * the binders returned for the screen's bind intents, so tests can read the same instances the
 * screen drives. The system does not run started services here, so after any action that may start
 * one, a test calls runServices before checking the player, the cache or the rows. tearDown stops
 * both servers.
 */
package com.mivorio.dev546104.app972790;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The jobs of the screen Audio532110; its saved playlist points at servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class Audio532110Test {

    /**
     * Body of the remote track; the download test compares the cached file's length to its 20000
     * bytes.
     */
    private final byte[] audio = new byte[20000];
    private Application app;
    private HttpServer web;
    private StreamServer station;
    /**
     * Loopback address of the remote track, reused as the cache key and in the expected share
     * text.
     */
    private String remote;
    /**
     * Built directly rather than started, so tests can read its state; setUp hands its binder to
     * the screen.
     */
    private AudioService player;
    private AudioCacheService cache;
    private Audio532110 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before the screen opens, so any storage check made from then on sees mounted
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so their results are in place when the
        // looper is idled; one test swaps in an executor that never runs them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, read back through getAddress when the remote
        // address is built.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/evening.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        web.start();
        // Also on a free port; the stream row's track info later shows this file's name, tones, as
        // the station's title.
        station = new StreamServer(0, new File("src/main/assets/Audio531908/tones.mp3"));
        remote = "http://127.0.0.1:" + web.getAddress().getPort() + "/evening.mp3";
        // The expanded list is saved under the file name the screen loads from, which gives it the
        // four rows the tests count; the titles double as descriptions.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(Audio532110.class.getName(), null);
        saved.path = "Audio532110/playlist_972790_546104_532110";
        String[] titles = {"Welcome", "Four Tones", "Good Evening", "Radio"};
        new Playlist.PlaylistLoader(saved.expand(new String[]{"welcome.mp3", "tones.mp3", remote,
                "http://127.0.0.1:" + station.getPort() + "/stream"}, titles, titles,
                new String[]{"asset", "asset", "remote", "stream"}).build()).save(app, "Audio532110_playlist.json");

        // Every source reports 1000 ms and no preparation delay, so a seek to 500 lands inside the
        // track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registered before the cache service is created on the next lines.
        AudioCacheService.registerCache("audio_cache.dat", null);
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A bindService call matching this intent gets the player's binder, so the screen and the
        // test share one AudioService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // setup carries the screen through its start; runServices then handles the services it
        // started while opening.
        screen = Robolectric.buildActivity(Audio532110.class).setup().get();
        runServices();
    }

    @After
    public void tearDown() throws IOException {
        web.stop(0);
        station.close();
    }

    /** Runs the started services as the system would; returns the intents for the others. */
    @SuppressWarnings("unchecked")
    private List<Intent> runServices() throws Exception {
        // Intents of services this method does not run; tests inspect them.
        List<Intent> others = new ArrayList<>();
        // Idled first so work the screen has posted gets to start its services.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // The shared player handles its own starts, so state checks see the effect.
            if (type == AudioService.class)
                player.onStartCommand(intent, 0, 1);
            else if (IntentService.class.isAssignableFrom(type) && type != SetRingtoneService.class)
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
            else
                others.add(intent);
            // Handling one intent may post work that starts more services, so the loop idles and
            // continues until the queue is empty.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    private View row(int index) {
        // Without a measure and layout pass at 480 by 800 the list has no child views; child index
        // matches adapter position while the list is unscrolled.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    /** Long-presses a row and picks an entry of its menu; false when the menu lacks it. */
    private boolean pick(int index, String entry) {
        row(index).performLongClick();
        // The row menu is a framework AlertDialog, unlike the support-library dialogs that ok()
        // presses.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                // A null view is enough for the click; the idle runs what the choice posts.
                entries.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        // Dismissed so that a later getLatestDialog does not return this stale menu.
        menu.dismiss();
        return false;
    }

    /** Presses the positive button of the dialog on top. */
    private void ok() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's showDialog prepares a dialog only when it creates it.
        screen.removeDialog(2);
    }

    /**
     * Reads a TextView of whichever dialog was shown last.
     */
    private String shown(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt() throws Exception {
        // Row 1 is the Four Tones asset; prev then leads to Welcome and next back again.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        row(1).performClick();
        runServices();
        assertTrue(player.isPlaying());
        assertEquals("Four Tones", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(player.isPaused());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Called with fromUser true, as a drag reports it; 500 is half of the 1000 ms reported
        // duration.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, player.getCurrentPosition());
        screen.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Welcome", player.getNowPlayingText());
        screen.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Four Tones", player.getNowPlayingText());
        screen.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(player.isPlaying());
    }

    /** Counts the ticks of a paused track's blink in which the time was hidden. */
    private static int hiddenTicks(View time) {
        // Two half-second steps: with the time toggling every half second, exactly one step finds
        // it hidden, so 1 means blinking and 0 means stopped.
        int hidden = 0;
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden += time.getVisibility() == View.INVISIBLE ? 1 : 0;
        }
        return hidden;
    }

    @Test
    public void leavingAPausedTrackEndsItsBlinkUntilTheReturn() throws Exception {
        // A controller is kept here, unlike in setUp, so the screen can be paused, stopped and
        // started again.
        ActivityController<Audio532110> left = Robolectric.buildActivity(Audio532110.class).setup();
        screen = left.get();
        runServices();
        row(1).performClick();
        runServices();
        screen.findViewById(R.id.pause).performClick();
        runServices();
        // Leaving the screen; the paused track's blink must stop meanwhile.
        left.pause().stop();
        View time = screen.findViewById(R.id.time_current);
        assertEquals(0, hiddenTicks(time));
        left.start(); // the player's connection brings the blink back
        runServices();
        assertEquals(1, hiddenTicks(time));
    }

    @Test
    public void playFromTheStartIsOfferedForAPlayingFileNotForTheStream() throws Exception {
        // Row 1 is a playing file, so its menu offers the entry; row 3, the stream, must not offer
        // it while playing.
        row(1).performClick();
        runServices();
        assertTrue(pick(1, "Play from the start"));
        row(3).performClick();
        runServices();
        assertTrue(player.isPlaying());
        assertFalse(pick(3, "Play from the start"));
    }

    @Test
    public void shuffleAndRepeatTogglesAreKeptAcrossRestarts() throws Exception {
        // Repeat cycles from off to one track to all songs; the second screen's click gives all
        // songs and the shuffle click gives off, proving both modes outlived the first screen.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        screen = Robolectric.buildActivity(Audio532110.class).setup().get();
        runServices();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSharesRefreshesAndStops() throws Exception {
        row(1).performClick();
        runServices();
        // The menu share of a playing asset names only its title, while the row share of the
        // remote track appends its address.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Four Tones",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(pick(2, "Share"));
        assertEquals("Listening to Good Evening " + remote,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        runServices();
        assertTrue(pick(2, "Share"));
        assertEquals("Listening to Good Evening http://localhost:8080/evening.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(player.isStopped());
    }

    @Test
    public void trackInfoShowsTagsOfFilesAndTheStationsFigures() throws Exception {
        // Asset descriptors become keys of the form asset@offset, so metadata added under the same
        // key is found when the screen reads the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio532110/welcome.mp3")) {
            DataSource asset = DataSource.toDataSource("asset@" + fd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        // The remote key carries an empty header map, matching a retriever given the address with
        // headers.
        DataSource file = DataSource.toDataSource(remote, Collections.<String, String>emptyMap());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evenings");

        assertTrue(pick(0, "Track info"));
        assertEquals("Mivorio", shown(R.id.artist_text));
        assertEquals("2024", shown(R.id.year_text));
        // Closes the dialog and removes it, so the next track info builds a fresh one.
        ok();
        assertTrue(pick(2, "Track info"));
        assertEquals("Evenings", shown(R.id.album_text));
        ok();
        assertTrue(pick(3, "Track info"));
        // The stream's title joins the row title, a blank line and the station's current title,
        // here tones.
        assertEquals("Radio\n\ntones", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).startsWith("Online"));
    }

    @Test
    public void aTurnWhileABundledTracksInfoIsReadKeepsTheScreen() throws Exception {
        // Tasks never run, so the track info lookup is still pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<Audio532110> turned = Robolectric.buildActivity(Audio532110.class).setup();
        screen = turned.get();
        runServices();
        assertTrue(pick(0, "Track info"));
        // Recreating stands in for a configuration change such as a turn.
        screen = turned.recreate().get();
        screen.showDialog(3); // the system restores the lookup's dialog before the list is loaded
        runServices();
        // The list still loads and the restored dialog shows the first row's title.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Welcome", shown(R.id.title_text));
    }

    @Test
    public void ringtoneAsksForBothPermissionsThenHandsTheTrackOver() throws Exception {
        // With the write-settings op refused, the screen must first send the user to system
        // settings.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        assertTrue(pick(0, "Set as ringtone"));
        ok();
        // ok() answered the explanation dialog; the screen then started settings for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the op now allowed leads to the storage permission request,
        // code 1.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // SetRingtoneService is not run by runServices, so its intent comes back first for
        // inspection.
        Intent job = runServices().get(0);
        assertEquals(SetRingtoneService.class.getName(), job.getComponent().getClassName());
        assertEquals("Welcome", ((AudioItem) job.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertEquals("Audio532110", job.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
    }

    @Test
    public void downloadMarksTheTrackAndDeleteUnmarksIt() throws Exception {
        // The row shows Downloading as soon as the download is queued and Downloaded once the
        // services have run.
        assertTrue(pick(2, "Download"));
        assertEquals("Downloading", ((TextView) row(2).findViewById(R.id.row_cache)).getText().toString());
        runServices();
        assertEquals("Downloaded", ((TextView) row(2).findViewById(R.id.row_cache)).getText().toString());
        CacheItem item = cache.getItem(remote);
        assertTrue(item.downloaded);
        File file = new File(cache.getCachedFilePath(item.fileName));
        // The cached file holds the server's whole 20000-byte body.
        assertEquals(audio.length, file.length());

        // Deleting removes the file, clears the flag and hides the row's label.
        assertTrue(pick(2, "Delete download"));
        assertFalse(file.exists());
        assertFalse(cache.getItem(remote).downloaded);
        assertEquals(View.GONE, row(2).findViewById(R.id.row_cache).getVisibility());
    }

    @Test
    public void downloadAndPlayPlaysTheFileOnceDownloaded() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records every source the player prepares; the last one must be the cached file, not the
        // address.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        assertTrue(pick(2, "Download and play"));
        runServices();
        CacheItem item = cache.getItem(remote);
        assertTrue(item.downloaded);
        assertEquals("Good Evening", player.getNowPlayingText());
        assertEquals(DataSource.toDataSource(cache.getCachedFilePath(item.fileName)), played.get(played.size() - 1));
    }

    @Test
    public void aRunningDownloadCanBeCancelled() throws Exception {
        assertTrue(pick(2, "Download"));
        // Without runServices the started intents stay queued: first the cache service's start,
        // then the download.
        assertEquals(AudioCacheService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        // Taken off the queue so that the next read returns the cancel intent.
        Intent download = shadowOf(app).getNextStartedService();
        assertTrue(pick(2, "Cancel download"));
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel goes to FileDownloader and names the remote address.
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(remote, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }
}
