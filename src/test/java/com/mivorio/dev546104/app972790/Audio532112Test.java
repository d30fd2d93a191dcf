/*
 * Tests the Audio532112 screen, as a user runs it, against the playlist it loads itself, with both
 * bundled assets and two fixed localhost addresses reported to the shadow player as 10-second
 * tracks. The player and cache services are built directly and bound, and open builds the screen,
 * runs its services and lays out the list so that rows exist. runServices runs only AudioService
 * and the listed IntentServices, handing back other intents, and tests call it after each action.
 * Row menus are built by calling the screen's onCreateItemContextMenu with a proxied RoboMenu and
 * are chosen through onContextItemSelected. show swaps in a one-track list through the manager's
 * static setter and its loaded broadcast.
 */
package com.mivorio.dev546104.app972790;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The jobs of the screen Audio532112, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio532112Test {

    /** The services run when started; the others' intents are handed back. */
    private static final List<Class<? extends IntentService>> SERVICES = Arrays.asList(Audio532112_PlaylistManager.class,
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    private Application app;
    private AudioService player;
    /**
     * Kept as a controller; tests call get() to reach the service.
     */
    private ServiceController<AudioCacheService> cache;
    private Audio532112 screen;
    private RecyclerView list;
    /**
     * Data source key of the first bundled asset, welcome.mp3, used to attach metadata.
     */
    private String welcome;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Asset descriptors become keys of the form asset@offset, matching the keys built below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : new String[]{"welcome.mp3", "tones.mp3"}) {
            try (AssetFileDescriptor fd = app.getAssets().openFd("Audio532112/" + asset)) {
                // Keeps only the first asset's key; the tones key is registered but not stored.
                welcome = welcome != null ? welcome : "asset@" + fd.getStartOffset();
                // A duration of 10000 ms is shown as 0:10.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(10000, 0));
            }
        }
        // Registered because rows point at these addresses; per the download test, an unregistered
        // source is unknown to the player.
        for (String remote : new String[]{"http://localhost:8080/evening.mp3", "http://localhost:8000/stream"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioCacheService.registerCache("audio_cache.dat", null);
        player = Robolectric.buildService(AudioService.class).create().get();
        // Only created; the binder goes to the screen below.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        open();
    }

    private void open() {
        // Each call opens a new screen, which is how the mode test simulates a restart.
        screen = Robolectric.buildActivity(Audio532112.class).setup().get();
        runServices();
        list = screen.findViewById(R.id.recycler);
        // Without a measure and layout pass at 480 by 800 the list has no child views to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    /** Runs the started services as the system would; returns the intents for the others. */
    private List<Intent> runServices() {
        List<Intent> others = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Class<? extends IntentService> service = null;
            // Picks the listed class whose name matches; names are distinct, so at most one
            // matches.
            for (Class<? extends IntentService> type : SERVICES)
                service = type.getName().equals(name) ? type : service;
            if (service != null)
                Robolectric.buildIntentService(service, intent).create().handleIntent();
            else if (name.equals(AudioService.class.getName()))
                player.onStartCommand(intent, 0, 1);
            else
                others.add(intent);
            // Handling may post work that starts more services; the loop goes on until none are
            // queued.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The row's context menu, as a long press opens it. */
    private RoboMenu rowMenu(int row) {
        // A RoboMenu collects the entries; every ContextMenu call is forwarded to it except those
        // whose names contain Header, which return the proxy, since RoboMenu is not a ContextMenu.
        final RoboMenu menu = new RoboMenu(screen);
        screen.onCreateItemContextMenu((ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> method.getName().contains("Header") ? proxy : method.invoke(menu, args)), row);
        return menu;
    }

    /** The row menu's entry with this text, or null. */
    private MenuItem entry(int row, int text) {
        // Built afresh on each call, so it reflects the row's current state; titles are matched by
        // string resource.
        RoboMenu menu = rowMenu(row);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(screen.getString(text)))
                return menu.getItem(i);
        return null;
    }

    private void pick(int row, int text) {
        // Chooses the entry as the system would after a long press, then runs any services it
        // starts.
        screen.onContextItemSelected(entry(row, text));
        runServices();
    }

    /** Hands the screen a list of one track, as its manager does with a loaded list. */
    private void show(String uri, String type) {
        // One track titled Track with description About it, of the given type.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio532112.class.getName(), null)
                .expand(new String[]{uri}, new String[]{"Track"}, new String[]{"About it"}, new String[]{type});
        expander.path = "Audio532112/playlist_972790_546104_532112";
        Audio532112_PlaylistManager.setCurrentPlaylist(expander.build());
        // The screen learns of the new list only through this broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.mivorio.dev546104.app972790.Audio532112.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        runServices();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt() {
        assertEquals(4, list.getAdapter().getItemCount());
        list.getChildAt(1).performClick();
        runServices();
        assertTrue(player.isPlaying());
        assertEquals("Four Tones", text(R.id.track_title));
        // 10000 ms shows as 0:10; seeking to 5000 gives 0:05.
        assertEquals("0:10", text(R.id.time_total));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        // Idled so the seek reaches the player and the time label.
        runServices();
        assertEquals("0:05", text(R.id.time_current));
        assertEquals(5000, player.getCurrentPosition());
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.prev);
        assertEquals("Welcome", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Four Tones", text(R.id.track_title));
    }

    @Test
    public void playFromTheStartIsOfferedForAPlayingFileNotForTheStream() {
        list.getChildAt(1).performClick();
        runServices();
        // Row 1 plays a file, so the entry is offered; row 3 plays the stream and must lack it.
        assertNotNull(entry(1, R.string.audio_context_menu_play_from_start));
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(3).performClick();
        runServices();
        assertTrue(player.isPlaying());
        assertNull(entry(3, R.string.audio_context_menu_play_from_start));
    }

    @Test
    public void modesToggleAndAreKeptAcrossRestarts() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat goes off, one song, all songs: two clicks reach all songs.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        open();
        // After reopening one click turns repeat off and one turns shuffle off, so both modes were
        // kept.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSharesThePlayingTrackRefreshesAndStops() {
        list.getChildAt(3).performClick();
        runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        // Sharing the playing stream names its title and address.
        assertEquals("Listening to Mivorio Radio http://localhost:8000/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(player.isStopped());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runServices();
        // Refreshing ends with the manager's list in the SAVED state.
        assertEquals(PlaylistStatus.SAVED, Audio532112_PlaylistManager.getStatus(screen));
    }

    @Test
    public void rowMenuSharesTheTrack() {
        pick(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Good Evening http://localhost:8080/evening.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void alarmSoundIsSetOnceStorageIsAllowed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(1, R.string.audio_context_menu_alarm_sound);
        // The alarm sound needs storage permission first; the grant is answered with request code
        // 3.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // SetRingtoneService is not run, so its intent is the first one returned.
        Intent set = runServices().get(0);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("tones.mp3", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
        assertEquals("Audio532112", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationsFigures() throws Exception {
        // Closed after the pick; with AsyncTasks run inline, the lookup finishes while the server
        // is still up.
        try (StreamServer station = new StreamServer(0, new File("src/main/assets/Audio531908/welcome.mp3"))) {
            show("http://127.0.0.1:" + station.getPort() + "/stream", "stream");
            pick(0, R.string.audio_context_menu_track_info);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title joins the row title, a blank line and the station's title, welcome.
        assertEquals("Track\n\nwelcome", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online\nListeners: 0 (0 unique)"));
    }

    @Test
    public void aStreamWithoutStatusPageIsShownAloneAndNotAskedAgain() throws Exception {
        // Counts requests to the server, which answers every path with 404 and no body.
        final int[] asked = {0};
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            asked[0]++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        web.start();
        show("http://127.0.0.1:" + web.getAddress().getPort() + "/stream", "stream");
        pick(0, R.string.audio_context_menu_track_info);
        // Removed so that the second pick builds a new dialog instead of reusing the first.
        screen.removeDialog(2); // Robolectric prepares a dialog only when it creates it
        pick(0, R.string.audio_context_menu_track_info);
        web.stop(0);
        // One request for two track infos: the missing status page is remembered and not asked for
        // again.
        assertEquals(1, asked[0]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Track", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnUnreadableTrackShowsItsTitleAlone() {
        // missing.mp3 has no registered data, so the dialog shows only title and description.
        show("missing.mp3", "asset");
        pick(0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Track", text(dialog, R.id.title_text));
        assertEquals("About it", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aTurnWhileABundledTracksInfoIsReadKeepsTheScreen() {
        // Tasks never run, so the info lookup is still pending at the recreate.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<Audio532112> turned = Robolectric.buildActivity(Audio532112.class).setup();
        screen = turned.get();
        runServices();
        pick(0, R.string.audio_context_menu_track_info);
        // Recreating stands in for a turn of the device.
        screen = turned.recreate().get();
        screen.showDialog(3); // the system restores the lookup's dialog before the list is loaded
        runServices();
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Welcome", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void downloadsFromTheRowMenu() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3000);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        web.start();
        String uri = "http://127.0.0.1:" + web.getAddress().getPort() + "/track.mp3";
        show(uri, "remote");
        pick(0, R.string.audio_context_menu_download);
        assertTrue(cache.get().getItem(uri).downloaded);
        // Laid out again so the row shows its new cache label.
        list.layout(0, 0, 480, 800);
        assertEquals("Downloaded", ((TextView) list.getChildAt(0).findViewById(R.id.row_cache)).getText().toString());
        // Only the downloaded file can be played: the address itself is unknown to the player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.get().getFilePath(uri)),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        pick(0, R.string.audio_context_menu_delete_download);
        // After the delete the flag is cleared and the delete entry is no longer offered.
        assertFalse(cache.get().getItem(uri).downloaded);
        assertNull(entry(0, R.string.audio_context_menu_delete_download));

        // Downloads again and plays the cached file; the player still reports the address as its
        // item's uri.
        pick(0, R.string.audio_context_menu_download_and_play);
        assertTrue(cache.get().getItem(uri).downloaded);
        assertEquals(uri, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        web.stop(0);
    }

    @Test
    public void queuedDownloadIsCancelledFromTheRowMenu() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No runServices here, so the queue keeps the cache service's start and then the
        // FileDownloader intent.
        screen.onContextItemSelected(entry(2, R.string.audio_context_menu_download));
        assertEquals(AudioCacheService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The cancel sent to FileDownloader names the track's address.
        screen.onContextItemSelected(entry(2, R.string.audio_context_menu_cancel_download));
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals("http://localhost:8080/evening.mp3", cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }

    @Test
    public void trackInfoOfBundledAndRemoteFilesShowsTheirTags() {
        // Metadata attached to the welcome asset's key is what row 0's info shows.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(welcome),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        pick(0, R.string.audio_context_menu_track_info);
        assertEquals("Mivorio", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
        // The remote key has an empty header map, matching how the screen reads remote tags.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8080/evening.mp3",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        screen.removeDialog(2); // Robolectric prepares a dialog only when it creates it
        pick(2, R.string.audio_context_menu_track_info);
        assertEquals("2024", text(ShadowDialog.getLatestDialog(), R.id.year_text));
    }
}
