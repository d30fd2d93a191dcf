/*
 * Drives the Audio531908 music screen end to end under Robolectric, with the real AudioService and
 * AudioCacheService instances bound in place of system binding and every media source reported as
 * a 3-second track. Started service intents are not run here on their own, so runServices idles
 * the main looper and hands each queued intent to its service by class name until none are left;
 * most tests call it after each user action. Helpers find rows, pick entries of the long-press
 * menu, read text views and wait for background lookups against a deadline. Network cases use a
 * local HttpServer or StreamServer plus a saved two-track playlist whose second address and type
 * vary.
 */
package com.mivorio.dev546104.app972790;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The tall screen gives the list room to bind all four rows; row() looks holders up by adapter
 * position and gets null for a row that is not laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio531908Test {

    /**
     * Tests key retriever tags and the expected share text of row 2 on this address, so it has to
     * match the address the screen's own playlist gives that row; nothing here listens on this
     * port.
     */
    private static final String REMOTE = "http://localhost:8080/evening.mp3";
    /**
     * The IntentService types runServices builds and runs; a started intent for any other class
     * except AudioService and AudioCacheService is taken off the queue and dropped.
     */
    private static final List<Class<? extends IntentService>> INTENT_SERVICES = Arrays.asList(SetRingtoneService.class,
            Audio531908_PlaylistManager.class, FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    private AudioCacheService cache;
    /**
     * Set by the media info provider each time a player asks about a source, so tests can check
     * which file or address was played last.
     */
    private DataSource played;
    private HttpServer web;
    /**
     * Counted down by the remote track handler once its first byte is out, so a test knows a
     * download is under way.
     */
    private final CountDownLatch serving = new CountDownLatch(1);
    /**
     * Read by the handler at request time, not when the handler is made: the default count of 0
     * sends the whole file at once, and a test that replaces it before the request holds the
     * transfer after one byte.
     */
    private CountDownLatch release = new CountDownLatch(0);

    @Before
    public void setUp() {
        // The screen binds the real player; every source plays as a 3 s track.
        player = Robolectric.setupService(AudioService.class);
        // Any bind to the AudioService component receives this instance's binder, so what the
        // screen asks of the player can be checked on player directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        // Maps every file-descriptor source to the data source "asset", so bundled tracks compare
        // equal to DataSource.toDataSource("asset") in tag lookups and in played.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Reports each source as 3000 ms long, which the screen shows as "0:03".
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startCache();
    }

    @After
    public void tearDown() {
        // Only serveRemoteTrack sets web; stop(0) closes it at once so the port is freed between
        // tests.
        if (web != null)
            web.stop(0);
    }

    /** Starts the cache service as a new process would (no cache maps yet) and lets the screens bind it. */
    private void startCache() {
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = Robolectric.setupService(AudioCacheService.class);
        // The bind is matched on the intent, so calling startCache again points later binds at the
        // new service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Opens the screen as the launcher's menu does and lets the services it starts run. */
    private Audio531908 open() {
        Audio531908 screen = Robolectric.buildActivity(Audio531908.class).setup().get();
        runServices();
        return screen;
    }

    /** Hands each started service intent to its service, as the system would, until all is done. */
    private void runServices() {
        for (Intent intent; ; ) {
            // Idling first lets main-thread work from the previous dispatch run and queue any
            // services it starts before the queue is polled; the loop ends only when idling leaves
            // the queue empty.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null)
                return;
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName()))
                player.onStartCommand(intent, 0, 1);
            else if (service.equals(AudioCacheService.class.getName()) && intent.getAction() != null) // not a bind
                cache.onStartCommand(intent, 0, 1);
            for (Class<? extends IntentService> type : INTENT_SERVICES) {
                // Each intent gets a freshly built service; handleIntent runs its work on the test
                // thread before the loop goes on.
                if (type.getName().equals(service))
                    Robolectric.buildIntentService(type, intent).create().handleIntent();
            }
        }
    }

    private static View row(Audio531908 screen, int position) {
        // Throws NullPointerException when no holder is bound at that position.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks an entry of the row menu the screen builds. */
    private static void rowMenu(Audio531908 screen, int position, String entry) {
        row(screen, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long press is expected to have shown an AlertDialog list; entries are matched by
        // their text, every match is clicked, and an entry that is missing clicks nothing and
        // raises no error.
        android.widget.ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(entry))
                entries.performItemClick(null, i, 0);
        }
        // Runs the work the chosen entry posts to the main thread before the caller checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Object parent, int id) {
        // Any parent that is neither a Dialog nor a View is cast to Audio531908, so other types
        // throw ClassCastException.
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id)
                : parent instanceof View ? ((View) parent).findViewById(id) : ((Audio531908) parent).findViewById(id);
        // INVISIBLE and GONE both read as "(hidden)", so a test can assert a hidden field with a
        // plain string.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
    }

    /** Waits for the screen's background lookups, handing their results to the main thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 s (counted in nanoseconds), idling the main looper each
        // time so results of background tasks posted to it reach the screen; the final assertion
        // fails the test when time runs out.
        for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Saves the screen's playlist as an earlier run would have, with a second track of this type at this address. */
    private void savePlaylist(String uri, String type) throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio531908.class.getName(), null);
        expander.path = "Audio531908/playlist_972790_546104_531908";
        // Entry i of each array belongs to track i, so the second entries carry the given address
        // and type; tests then find that track at row 1, titled Radio.
        new Playlist.PlaylistLoader(expander.expand(new String[]{"welcome.mp3", uri}, new String[]{"Welcome", "Radio"},
                new String[]{"Hello", "Live"}, new String[]{"asset", type}).build()).save(app, "Audio531908_playlist.json");
    }

    /**
     * Puts the screen's second track on a web server on this machine, which sends its first byte, then the rest
     * once release is counted down. Returns the track's address.
     */
    private String serveRemoteTrack() throws IOException {
        // The whole stub file is held in memory, and its full length goes out as the
        // Content-Length at 547 so the client knows how much is still to come after the first
        // byte.
        byte[] audio = Files.readAllBytes(new File("stubs/www/evening.mp3").toPath());
        // Port 0 lets the system pick a free port on the loopback address; a backlog of 0 takes
        // the system default.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/evening.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, 1);
                out.flush();
                serving.countDown();
                // Waits for the gate for at most 5 s and then sends the rest either way; with a
                // count of 0 it returns at once.
                release.await(5, TimeUnit.SECONDS);
                out.write(audio, 1, audio.length - 1);
            } catch (InterruptedException e) {
                // An HttpHandler may only throw IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
        });
        web.start();
        String remote = "http://localhost:" + web.getAddress().getPort() + "/evening.mp3";
        savePlaylist(remote, "remote");
        return remote;
    }

    /** The file the cache holds for a track (none while it is not downloaded). */
    private File cachedFile(String uri) {
        CacheItem record = cache.getItem(uri);
        // An empty path gives a File of length 0, so a length check on a track not downloaded
        // fails rather than throwing.
        return record.downloaded ? new File(cache.getCachedFilePath(record.fileName)) : new File("");
    }

    @Test
    public void showsTheTracksWithTheFirstMarked() {
        Audio531908 screen = open();

        // The screen's own playlist, not one saved by savePlaylist, holds four tracks; before
        // anything plays row 0 is marked current and no title shows.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Four Tones", ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.row_current).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.row_current).getVisibility());
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void tapOnATrackPlaysIt() {
        Audio531908 screen = open();

        row(screen, 1).performClick();
        runServices();

        assertTrue(player.isPlaying());
        assertEquals("Four Tones", text(screen, R.id.track_title));
        // The 3000 ms duration from setUp, shown as m:ss.
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_current).getVisibility());
    }

    @Test
    public void controlsPauseSkipAndSeek() {
        Audio531908 screen = open();
        // Play with no track chosen starts row 0, which is why prev after next goes back to
        // Welcome.
        screen.findViewById(R.id.play).performClick();
        runServices();

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Four Tones", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Welcome", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 2000 ms must reach
        // the player and show as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        runServices();
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void repeatCyclesAndShuffleTogglesAndBothStay() {
        Audio531908 screen = open();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);

        // Repeat cycles single, all, off and back to single on the fourth click, as the toasts
        // show.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // A second screen must show the shuffle and repeat modes set on the first one.
        Audio531908 again = open();
        Menu menu = shadowOf(again).getOptionsMenu();
        // Called by hand so the menu's checked states are refreshed before they are read.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuSharesRefreshesAndStops() {
        Audio531908 screen = open();
        row(screen, 0).performClick();
        runServices();

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Welcome", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item stays expanded as a progress view until the services have reloaded the
        // list.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        runServices();
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(player.getPlaylist() != null && player.getPlaylist().size() == 4);

        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        // Tags are keyed on the "asset" source because setUp maps every bundled file to it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Voices");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bundled Tracks");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio531908 screen = open();

        rowMenu(screen, 0, "Track info");
        waitFor(() -> screen.showingTrackInfo);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Welcome", text(info, R.id.title_text));
        assertEquals("Mivorio Voices", text(info, R.id.artist_text));
        assertEquals("Bundled Tracks", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        // A bundled file has no station figures, so that field stays hidden.
        assertEquals("(hidden)", text(info, R.id.shoutcast_text));
        assertEquals("A short spoken welcome, bundled with the app.", text(info, R.id.description_text));
    }

    @Test
    public void aTurnWhileABundledTracksInfoIsReadKeepsTheScreen() {
        // A no-op executor means no AsyncTask ever runs, so the track info lookup stays unfinished
        // while the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<Audio531908> turned = Robolectric.buildActivity(Audio531908.class).setup();
        runServices();
        rowMenu(turned.get(), 0, "Track info");
        Audio531908 screen = turned.recreate().get();
        screen.showDialog(3); // the system restores the lookup's dialog before the list is loaded
        runServices();
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The restored screen must still load its list and, with no lookup result, tell the user
        // the info could not be had.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfARemoteFileReadsItsAddress() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Voices");
        Audio531908 screen = open();

        rowMenu(screen, 2, "Track info");
        waitFor(() -> screen.showingTrackInfo);

        Dialog info = ShadowDialog.getLatestDialog();
        // The title comes from the playlist entry; the artist comes from the tag keyed on REMOTE,
        // and the missing album tag leaves its field hidden.
        assertEquals("Good Evening", text(info, R.id.title_text));
        assertEquals("Mivorio Voices", text(info, R.id.artist_text));
        assertEquals("(hidden)", text(info, R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationsFigures() throws Exception {
        // The station serves the bundled welcome file on a free port; it closes once the try block
        // ends.
        try (StreamServer station = new StreamServer(0, new File("src/main/assets/Audio531908/welcome.mp3"))) {
            String stream = "http://localhost:" + station.getPort() + "/stream";
            savePlaylist(stream, "stream");
            // One listener connection is held open, with a byte read so it is under way, during
            // the lookup; the expected figures count exactly one listener.
            try (InputStream listener = new URL(stream).openStream()) {
                listener.read();
                Audio531908 screen = open();

                rowMenu(screen, 1, "Track info");
                waitFor(() -> screen.showingTrackInfo);
            }
        }
        // The dialog was built during the lookup, so it can be read after both connections have
        // closed.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio\n\nwelcome", text(info, R.id.title_text));
        assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 8 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        // A server with no contexts answers every path with 404, so the status lookup fails with
        // an HTTP error.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
        savePlaylist(stream, "stream");
        Audio531908 screen = open();

        rowMenu(screen, 1, "Track info");
        waitFor(() -> screen.showingTrackInfo);
        server.stop(0);
        // The screen records the stream's address after the failed lookup.
        assertEquals(stream, screen.lastBadHtml);
        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("(hidden)", text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

        screen.showingTrackInfo = false;
        rowMenu(screen, 1, "Track info");
        // With the server stopped and no waitFor, the flag turning true within the menu click
        // shows the dialog came back without a new status lookup.
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void setAsRingtoneAsksForStorageThenCopiesTheTrack() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio531908 screen = open();

        rowMenu(screen, 0, "Set as ringtone");
        // The screen asks for storage with request code 1; the grant is then delivered by hand as
        // the system would.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runServices();

        try (InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))) {
            // The default ringtone must read back byte for byte as the bundled welcome file.
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio531908/welcome.mp3").toPath()), sound.readAllBytes());
        }
        rowMenu(screen, 3, "Set as alarm sound");
        // Row 3 of the screen's own playlist is a live stream, which cannot be used as an alarm
        // sound.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowShareSendsTheTrackAndItsAddress() {
        Audio531908 screen = open();

        rowMenu(screen, 2, "Share");

        assertEquals("Listening to Good Evening " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadMarksTheTrackWhichThenPlaysFromItsFile() throws Exception {
        String remote = serveRemoteTrack();
        Audio531908 screen = open();

        rowMenu(screen, 1, "Download");
        // The row shows Downloading before the download service has run and Downloaded once it
        // has.
        assertEquals("Downloading", text(row(screen, 1), R.id.row_cache));
        runServices();
        assertEquals("Downloaded", text(row(screen, 1), R.id.row_cache));
        // The cached file must hold the whole served file.
        assertEquals(new File("stubs/www/evening.mp3").length(), cachedFile(remote).length());

        row(screen, 1).performClick();
        runServices();
        assertTrue(player.isPlaying());
        // Playing the row afterwards must use the cached file, not the web address.
        assertEquals(DataSource.toDataSource(cachedFile(remote).getPath()), played);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        String remote = serveRemoteTrack();
        Audio531908 screen = open();

        rowMenu(screen, 1, "Download and play");
        runServices();

        assertTrue(player.isPlaying());
        assertEquals("Radio", text(screen, R.id.track_title));
        assertEquals(DataSource.toDataSource(cachedFile(remote).getPath()), played);
        // asked again, the file is found: no download and no foreground notification left behind
        assertTrue(cache.queueDownload(remote));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        // Set before the request so the handler holds the transfer after its first byte.
        release = new CountDownLatch(1);
        String remote = serveRemoteTrack();
        Audio531908 screen = open();
        rowMenu(screen, 1, "Download");
        // The first started intent is the cache's own start, handled here by hand so the download
        // intent can be taken next without runServices running it.
        cache.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1); // the cache's own start
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // The transfer runs on its own thread so this thread can cancel while the server holds it.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        assertTrue(serving.await(5, TimeUnit.SECONDS));

        rowMenu(screen, 1, "Cancel download");
        // The cancel request goes to the same downloader instance whose worker is mid-transfer,
        // with start id 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server send the rest, so the worker can finish within the 5 s join.
        release.countDown();
        worker.join(5000);
        runServices();

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(remote).status);
        // No partial file may remain at the cache's path for the address.
        assertFalse(new File(cache.getFilePath(remote)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals("(hidden)", text(row(screen, 1), R.id.row_cache));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String remote = serveRemoteTrack();
        Audio531908 screen = open();
        rowMenu(screen, 1, "Download");
        runServices();
        File file = cachedFile(remote);
        assertTrue(file.isFile());

        rowMenu(screen, 1, "Delete download");
        // Deleting finishes in the background, so the test polls the cache record instead of
        // running services.
        waitFor(() -> !cache.getItem(remote).downloaded);
        assertFalse(file.exists());
        assertEquals("(hidden)", text(row(screen, 1), R.id.row_cache));
    }

    @Test
    public void aDownloadOutlivesTheScreenAndARestart() throws Exception {
        String remote = serveRemoteTrack();
        ActivityController<Audio531908> left = Robolectric.buildActivity(Audio531908.class).setup();
        runServices();
        rowMenu(left.get(), 1, "Download");
        left.pause().stop().destroy();
        // The system ends a service that is only bound once its last screen unbinds; a new one comes on return.
        boolean ended = shadowOf(app).getAllStartedServices().stream().noneMatch(i -> AudioCacheService.ACTION_START.equals(i.getAction()));
        if (ended)
            cache.onDestroy();
        runServices();
        if (ended)
            startCache();

        Audio531908 screen = open();
        assertEquals("Downloaded", text(row(screen, 1), R.id.row_cache));
        row(screen, 1).performClick();
        runServices();
        assertEquals(DataSource.toDataSource(cachedFile(remote).getPath()), played);
        // Ends the cache service and starts a new one with no cache maps, as a new process would;
        // the download record must still be found afterwards.
        cache.onDestroy();
        runServices();
        startCache();
        open();
        assertTrue(cache.getItem(remote).downloaded);
    }
}
