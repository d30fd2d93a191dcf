/*
 * Tests the playlist manager intent services under Robolectric by running LOAD, EXPAND, SAVE and
 * CANCEL jobs and checking what the managers publish. Each test first prepares either a playlist
 * file or the static current playlist, then runs one job through run. It then checks the local
 * broadcasts gathered in received, the manager's static current playlist and its status. setUp
 * registers a single receiver for the five broadcast actions under PREFIX and clears the static
 * playlist, which the manager class keeps across tests.
 */
package com.mivorio.dev546104.app972790;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts are namespaced per screen under this prefix, while the extra keys
     * under EXTRA are shared, as the Audio532110 test shows.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app972790.Audio531908.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev546104.app972790.PlaylistManager.extra.";
    /**
     * Written and read in the app's private files directory, and passed to every job as the
     * FILENAME extra.
     */
    private static final String FILE = "Audio531908_playlist.json";
    /** The four resource arrays EXPAND reads: files, titles, descriptions, track types. */
    private static final String[][] ARRAYS = {
            {"intro.mp3", "http://localhost/a.mp3", "http://localhost:8000/live"},
            {"Intro", "Remote", "Live"}, {"first", "second", "third"}, {"asset", "Remote", "STREAM"}};

    private Application app;
    /**
     * Broadcasts are appended in arrival order, so broadcast(0) is the first one a job sent and
     * lastBroadcast the newest.
     */
    private final List<Intent> received = new ArrayList<>();

    /** Serves ARRAYS as resource ids 1 to 4, as the screen's arrays would be. */
    public static class ArraysManager extends Audio531908_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            // The wrapper reuses the real assets, display metrics and configuration, so every
            // lookup except string arrays behaves as before.
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Extra ids 1 to 4 give the files, titles, descriptions and types rows; an id
                    // of 0 or above 4 throws ArrayIndexOutOfBoundsException.
                    return ARRAYS[id - 1];
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AudioServiceTest.newLocalBroadcastManager();
        IntentFilter filter = new IntentFilter();
        // A filter must hold every category an intent carries, so without DEFAULT, broadcasts sent
        // with that category would not reach received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The current playlist is static on the manager class; clearing it keeps one test's
        // playlist from passing another's assertNull or being saved by it.
        Audio531908_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Builds a playlist whose files, titles and descriptions are all the given strings, each typed
     * "remote", under the Audio531908 id and path.
     */
    private static Playlist playlist(String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio531908", "Songs");
        expander.path = "Audio531908/playlist_972790_546104_531908";
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "remote");
        return expander.expand(files, files, files, types).build();
    }

    /**
     * Writes through PlaylistLoader, so the file has the same format a LOAD job reads back.
     */
    private void save(Playlist p) throws Exception {
        new Playlist.PlaylistLoader(p).save(app, FILE);
    }

    /**
     * Overwrites FILE with raw text, so tests can plant truncated or edited JSON that save would
     * never produce.
     */
    private void writeFile(String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private Intent job(String action) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * handleIntent runs the job synchronously; the main looper is then idled because the local
     * broadcasts are delivered there, and received stays empty until then.
     */
    private <T extends IntentService> void run(Class<T> manager, Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String broadcast(int index) {
        // Strips PREFIX + "broadcast.", so an action ending in "broadcast.PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED".
        return received.get(index).getAction().substring((PREFIX + "broadcast.").length());
    }

    private String lastBroadcast() {
        return broadcast(received.size() - 1);
    }

    private String lastStatus() {
        // Gives null when the newest broadcast carries no STATUS extra.
        return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadFreshPublishesTheSavedPlaylist() throws Exception {
        save(playlist("http://localhost/a.mp3", "http://localhost/b.mp3"));
        // 86400000 ms is 24 hours, and the file saved just before is far younger, so the load
        // counts as FRESH.
        run(Audio531908_PlaylistManager.class, job("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));

        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, Audio531908_PlaylistManager.getStatus(app));
        Playlist loaded = Audio531908_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.size());
        assertEquals("http://localhost/b.mp3", loaded.getUri(1));
        // The first broadcast carries the id given to the expander in playlist, "Audio531908".
        assertEquals("Audio531908", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void loadPastTheDefaultDayIsStaleButCreateLoadIntentTakesAnyAge() throws Exception {
        save(playlist("http://localhost/a.mp3"));
        // The file is dated 25 hours back.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
        // Moves the saved timestamp back by 25 hours (90000000 ms), one hour past the one-day age
        // that the test's name gives as the default.
        json.put("timestamp", json.getLong("timestamp") - Duration.ofHours(25).toMillis());
        writeFile(json.toString());

        // No MAX_AGE extra is sent here, so the manager's default age applies and the file is
        // rejected as STALE.
        run(Audio531908_PlaylistManager.class, job("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("STALE", lastStatus());
        assertNull(Audio531908_PlaylistManager.getCurrentPlaylist());

        // The same 25-hour-old file now loads, because createLoadIntent builds a job that takes a
        // file of any age.
        run(Audio531908_PlaylistManager.class, Audio531908_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
    }

    @Test
    public void loadMissingFileIsNotFoundWithTheScreensExtraKeys() {
        // Audio532110's screen sends the shared "...PlaylistManager.extra." keys too.
        run(Audio532110_PlaylistManager.class, new Intent("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager.action.LOAD")
                .putExtra(EXTRA + "FILENAME", "Audio532110_playlist.json"));
        // No file was ever written under this name, so the load ends as NOT_FOUND rather than as
        // an error.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio532110_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadBadFileIsAnErrorLoading() throws Exception {
        // The JSON stops after its first key, so parsing fails and the status is ERROR_LOADING,
        // not NOT_FOUND.
        writeFile("{\"items\":");
        run(Audio531908_PlaylistManager.class, job("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("ERROR_LOADING", lastStatus());
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() throws Exception {
        Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(app);
        screen.path = "Audio531908/playlist_972790_546104_531908";
        screen.id = "Audio531908";
        screen.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The screen's playlist, with its path, id and SHUFFLE mode, is made current before the
        // EXPAND job, and the assertions below check that these carry over into the expanded list.
        Audio531908_PlaylistManager.setCurrentPlaylist(screen.build());
        // The ids 1 to 4 choose the ARRAYS rows in ArraysManager; SAVE_AFTER_EXPANDING makes
        // PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
        run(ArraysManager.class, job("EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("PLAYLIST_EXPANDED", broadcast(0));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals(PlaylistStatus.SAVED, Audio531908_PlaylistManager.getStatus(app));
        Playlist expanded = Audio531908_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Audio531908", expanded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        // The types were given as "asset", "Remote" and "STREAM", in mixed case, and each still
        // maps to its kind.
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(1).isDownloadable());
        assertTrue(expanded.getItem(2).trackType.isLiveStream());

        // Reloading from the file shows that the save wrote the titles from the arrays, not just
        // the uris.
        run(Audio531908_PlaylistManager.class, job("LOAD"));
        assertEquals("Live", Audio531908_PlaylistManager.getCurrentPlaylist().getItem(2).title);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Audio531908_PlaylistManager.setCurrentPlaylist(playlist("http://localhost/a.mp3"));
        run(Audio531908_PlaylistManager.class, job("SAVE"));

        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        // A fresh loader reads the file independently of the manager's static playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals("http://localhost/a.mp3", loader.createPlaylist(app).getUri(0));
    }

    @Test
    public void cancelledManagerReportsItsNextLoadAsCancelled() throws Exception {
        save(playlist("http://localhost/a.mp3"));
        // Only create is run, so the test can deliver CANCEL through onStartCommand before it
        // calls onHandleIntent for the LOAD by hand.
        Audio531908_PlaylistManager manager = Robolectric.buildIntentService(Audio531908_PlaylistManager.class, null).create().get();
        manager.onStartCommand(job("CANCEL"), 0, 1);
        manager.onHandleIntent(job("LOAD"));
        shadowOf(Looper.getMainLooper()).idle();

        // A cancelled load is reported on the ERROR action with CANCELLED_LOADING and publishes no
        // playlist.
        assertEquals("ERROR", lastBroadcast());
        assertEquals("CANCELLED_LOADING", lastStatus());
        assertNull(Audio531908_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        // The same cancel-then-expand order is checked on two more screens' managers, loaded by
        // class name.
        for (String screen : new String[]{"531916", "532267"}) {
            String prefix = "com.mivorio.dev546104.app972790.Audio" + screen + ".PlaylistManager.";
            Class<? extends IntentService> type = Class.forName("com.mivorio.dev546104.app972790.Audio" + screen + "_PlaylistManager").asSubclass(IntentService.class);
            // setCurrentPlaylist is static, hence the null receiver for invoke.
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist("http://localhost/a.mp3"));
            List<String> statuses = new ArrayList<>();
            // A separate receiver for this screen's ERROR action only, so statuses collects just
            // its error reports.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
                }
            }, filter);
            // The EXPAND intent is given to the controller but is handled only after CANCEL has
            // arrived through onStartCommand.
            IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(type, new Intent(prefix + "action.EXPAND")).create();
            manager.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            manager.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();

            // Exactly one CANCELLED_EXPANDING must arrive; the screen number names the failing
            // manager in the assertion message.
            assertEquals(screen, java.util.Collections.singletonList("CANCELLED_EXPANDING"), statuses);
        }
    }

    @Test
    public void shuffleModeSetAsAFieldPlaysADrawnOrder() {
        String[] files = new String[20];
        for (int i = 0; i < files.length; i++)
            files[i] = i + ".mp3";
        Playlist p = playlist(files);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        java.util.Set<Integer> played = new java.util.HashSet<>();
        boolean inOrder = true;
        // In order, the 20 advances would land on 1, 2 and so on up to 19 and then 0, which is i %
        // 20.
        for (int i = 1; i <= files.length; i++) {
            p.advance(Playlist.AdvanceReason.MANUAL);
            played.add(p.getCurrentIndex());
            inOrder &= p.getCurrentIndex() == i % files.length;
        }
        // All 20 distinct indexes mean each track played once, and inOrder being false means the
        // drawn order was not the sequential one.
        assertEquals(files.length, played.size());
        assertFalse(inOrder);
    }
}
