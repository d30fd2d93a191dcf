/*
 * Robolectric tests of the Audio532108 screen against real loopback servers. An HttpServer serves
 * the remote mp3 bytes and a StreamServer plays the live stream, and a playlist naming both is
 * saved before the screen opens. The shadow player accepts any source as 1000 ms long and records
 * the last source in played, so tests can check which file was actually played. runServices
 * processes started intents until it reaches the ringtone service; it skips intents for the cache
 * service. rowMenu finds a row's context entry by group id. trackInfo polls in real time, because
 * network lookups do not run on the main looper.
 */
package com.mivorio.dev546104.app972790;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

/** The jobs of the screen Audio532108 (its own variant of the audio screen), as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio532108Test {

    /**
     * Expected multi-line dialog texts are joined with the platform line separator.
     */
    private static final String N = System.lineSeparator();

    private Application app;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio532108> controller;
    private Audio532108 screen;
    private RecyclerView list;
    /**
     * The source most recently passed to the shadow player, set by the provider in setUp.
     */
    private DataSource played;
    /**
     * Body served for the remote file; also the length a finished download must have.
     */
    private byte[] audio;
    private HttpServer web;
    private StreamServer station;
    private String remote;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The remote file and the live stream on spare ports, in the playlist saved as an earlier run would have.
        audio = Files.readAllBytes(new File("stubs/www/evening.mp3").toPath());
        // Port 0 on loopback picks a free port, which is then read back into remote. Creating the
        // server does not start it; only the download test starts it.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/evening.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The body length is sent in advance, so the client reads exactly these bytes.
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        });
        // The station also binds a free port, read back with getPort() for the stream URL.
        station = new StreamServer(0, new File("src/main/assets/Audio531908/tones.mp3"));
        remote = "http://localhost:" + web.getAddress().getPort() + "/evening.mp3";
        String[] titles = {"Welcome", "Four Tones", "Good Evening", "Mivorio Radio"};
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(Audio532108.class.getName(), null);
        saved.path = "Audio532108/playlist_972790_546104_532108";
        // The arrays line up by index: index 2 is the remote file of type "remote" and index 3 is
        // the stream. The same titles are passed twice.
        new Playlist.PlaylistLoader(saved.expand(new String[]{"welcome.mp3", "tones.mp3", remote,
                "http://127.0.0.1:" + station.getPort() + "/stream"}, titles, titles,
                new String[]{"asset", "asset", "remote", "stream"}).build()).save(app, "Audio532108_playlist.json");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The provider answers every source, so no per-asset registration is needed. Each prepare
        // overwrites played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // Cache records are registered before either service is built.
        AudioCacheService.registerCache("audio_cache.dat", null);
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        open();
    }

    @After
    public void tearDown() throws Exception {
        // stop(0) closes the server at once. Closing the station as well frees both ports between
        // tests.
        web.stop(0);
        station.close();
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio532108.class).setup();
        screen = controller.get();
        runServices();
        list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    /** Runs the started services as the system would, all but the ringtone service (binding ones are skipped). */
    @SuppressWarnings("unchecked")
    private void runServices() {
        // The looper is idled first, so intents started from callbacks the caller posted are
        // queued before the loop checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The queue is only peeked, so the ringtone intent stays queued for the test to read. The
        // loop stops there and leaves any later intents unrun too.
        for (Intent intent; (intent = shadowOf(app).peekNextStartedService()) != null
                && !intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()); ) {
            // The intent is taken off the queue only after the check shows it will be handled.
            shadowOf(app).getNextStartedService();
            String name = intent.getComponent().getClassName();
            try {
                if (name.equals(AudioService.class.getName()))
                    player.onStartCommand(intent, 0, 1);
                else if (!name.equals(AudioCacheService.class.getName()))
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    /** The entry of a row's menu in the group, or null. */
    private MenuItem rowMenu(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's context-menu listener fills the builder, as a long-press would.
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry in the wanted group is returned; null means the row's menu has none.
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        }
        return null;
    }

    /** Picks Track info in a row's menu; gives the info dialog once the lookup is done. */
    private Dialog trackInfo(int row) throws InterruptedException {
        screen.onContextItemSelected(rowMenu(row, 6));
        // Polls every 10 ms for up to ten seconds, idling the looper each time. It stops once the
        // latest dialog is an AlertDialog; after a timeout it returns whatever dialog is latest.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog)
                break;
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A field that is not visible reads as "hidden", so tests can assert that it is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "hidden";
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt() {
        assertEquals(4, list.getAdapter().getItemCount());
        list.getChildAt(1).performClick();
        runServices();
        assertTrue(player.isPlaying());
        assertEquals("Four Tones", title());
        tap(R.id.pause);
        assertTrue(player.isPaused());
        // From Four Tones, next gives Good Evening, and two previous steps reach Welcome.
        tap(R.id.next);
        assertEquals("Good Evening", title());
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals("Welcome", title());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser=true makes the change act like a drag; 600 lies within the 1000 ms duration.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, player.getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatToggleAndOutlastARestart() {
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The first repeat tap repeats the current song and switches the icon to the repeat-one
        // drawable.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The modes live in the player service, so after a full destroy and reopen the next taps
        // continue the cycle: repeat goes on to all songs, and shuffle turns off.
        controller.pause().stop().destroy();
        open();
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSharesRefreshesAndStops() {
        list.getChildAt(0).performClick();
        runServices();
        // The menu item carries only an id, which is all the screen's handler reads.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Welcome", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        Playlist before = player.getPlaylist();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        runServices();
        // Refresh installs a new playlist object but keeps index 0 and keeps playing.
        assertNotSame(before, player.getPlaylist());
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        assertTrue(player.isPlaying());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        runServices();
        assertTrue(player.isStopped());
    }

    @Test
    public void bundledTrackInfoShowsArtistAndAlbumApart() throws Exception {
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio532108/welcome.mp3")) {
            // The key uses the same "asset@offset" form the descriptor transform produces, so the
            // screen's lookup finds these tags.
            ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Greetings");
        }
        Dialog info = trackInfo(0);
        assertEquals("Welcome", text(info, R.id.title_text));
        assertEquals("Mivorio", text(info, R.id.artist_text));
        assertEquals("Greetings", text(info, R.id.album_text));
    }

    @Test
    public void aTurnWhileABundledTracksInfoIsReadKeepsTheScreen() {
        // This executor drops tasks, so the lookup never completes before the recreate.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        screen.onContextItemSelected(rowMenu(0, 6));
        screen = controller.recreate().get();
        screen.showDialog(3); // the system restores the lookup's dialog before the list is loaded
        runServices();
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The restored screen still loads all four rows, and it reports through a toast that the
        // info is unavailable.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamInfoShowsTheStationsFigures() throws Exception {
        File song = new File("src/main/assets/Audio531908/tones.mp3");
        try (InputStream listener = new URL("http://127.0.0.1:" + station.getPort() + "/stream").openStream()) {
            // Reading one byte makes this connection the station's one listener while the dialog
            // is built.
            listener.read();
            Dialog info = trackInfo(3);
            // The title joins the station name and the current song's name with an empty line
            // between them. The bitrate is read from the file the station plays.
            assertEquals("Mivorio Radio" + N + N + "tones", text(info, R.id.title_text));
            assertEquals("Online" + N + "Listeners: 1 (1 unique)" + N + "Peak listeners: 1" + N + "Max listeners: 32"
                    + N + "Bitrate: " + StreamServer.readBitrate(song) + " kbps", text(info, R.id.shoutcast_text));
            // The artist field is hidden for a stream.
            assertEquals("hidden", text(info, R.id.artist_text));
        }
    }

    /** The user's answer on the system's "modify system settings" screen. */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void ringtoneAsksForBothPermissionsThenSetsTheSound() {
        // MODE_IGNORED denies the settings permission, so the explanation dialog comes first.
        writeSettings(AppOpsManager.MODE_IGNORED);
        screen.onContextItemSelected(rowMenu(0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed and the screen gets its result, it asks for runtime permissions
        // with request code 1.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // Exactly the requested permissions are granted, and each result is PERMISSION_GRANTED
        // (0).
        shadowOf(app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0});
        // The intent is read straight from the queue because runServices would leave the ringtone
        // intent there anyway.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(1, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Welcome", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertEquals("Audio532108", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
    }

    @Test
    public void rowSharesItsTrack() {
        screen.onContextItemSelected(rowMenu(2, 4));
        assertEquals("Listening to Good Evening " + remote, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayThenDeleteFromTheRowMenu() throws Exception {
        // The server runs only for this step and is stopped in finally even if the step throws.
        // The downloader runs inside runServices and fetches over HTTP while the server is up.
        web.start();
        try {
            screen.onContextItemSelected(rowMenu(2, 11));
            runServices();
        } finally {
            web.stop(0);
        }
        CacheItem record = cache.getItem(remote);
        assertTrue(record.downloaded);
        // The cached file has the served length, and the player was given its path, not the URL.
        File file = new File(cache.getCachedFilePath(record.fileName));
        assertEquals(audio.length, file.length());
        assertTrue(player.isPlaying());
        assertEquals("Good Evening", title());
        assertEquals(DataSource.toDataSource(file.getPath()), played);
        // A downloaded row no longer offers the group-11 entry.
        assertNull(rowMenu(2, 11));
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Downloaded", ((TextView) list.getChildAt(2).findViewById(R.id.row_cache)).getText().toString());

        // The group-19 entry removes both the downloaded mark and the file.
        screen.onContextItemSelected(rowMenu(2, 19));
        runServices();
        assertFalse(cache.getItem(remote).downloaded);
        assertFalse(file.exists());
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() {
        // Services are not run here, so the queue holds the cache start intent and then the
        // downloader intent, read in that order.
        screen.onContextItemSelected(rowMenu(2, 12));
        assertEquals(AudioCacheService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The group-13 entry then sends the downloader a cancel action.
        screen.onContextItemSelected(rowMenu(2, 13));
        assertEquals("com.mivorio.dev546104.app972790.FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsClearedOnReturn() {
        // The record claims a finished download, but no file was ever written.
        cache.setStatus(remote, CacheItem.Status.DOWNLOADED);
        cache.setDownloaded(remote, true);
        controller.pause().stop();
        // The return through restart and resume makes the screen check its records. Once the mark
        // is cleared, row 2 offers the group-12 entry again.
        controller.restart().resume();
        runServices();
        assertFalse(cache.getItem(remote).downloaded);
        assertTrue(rowMenu(2, 12) != null);
    }
}
