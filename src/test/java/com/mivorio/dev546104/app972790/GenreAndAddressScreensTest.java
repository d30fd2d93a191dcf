/*
 * Runs three screens as a user would. Each test opens a screen and runs the services it started,
 * then taps row 2 and checks the shared player's now-playing text. It then opens the track info
 * dialog for one row and reads its fields. setUp creates one AudioService and makes every bind to
 * that class return its binder, so screen and test share the player. Track metadata is seeded per
 * test in ShadowMediaMetadataRetriever. The live-stream test also starts a StreamServer on a free
 * port with one connected listener, so the dialog shows its figures.
 */
package com.mivorio.dev546104.app972790;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/** The screens Audio532246, Audio532249 and Audio532267: list, play and track info, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class GenreAndAddressScreensTest {

    private static final String REMOTE = "http://localhost:8080/evening.mp3";
    /**
     * Expected multi-line texts are joined with the platform's line separator.
     */
    private static final String N = System.lineSeparator();

    private Application app;
    private AudioService player;
    private Activity screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Without media info for this source, the tap on row 2 could not be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        // Every bindService for AudioService connects to this one player instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(null));
    }

    /** Opens a screen, runs its manager and taps the remote file's row, which then holds the current-track mark; gives what the player plays. */
    private String openAndPlay(Class<? extends Activity> screenClass) throws Exception {
        // setup() takes the activity through create, start and resume until it is visible.
        screen = Robolectric.buildActivity(screenClass).setup().get();
        runServices();
        list = screen.findViewById(R.id.recycler);
        // The RecyclerView creates child rows only when laid out; without this, getChildAt gives
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(4, list.getAdapter().getItemCount());
        list.getChildAt(2).performClick();
        // The tap starts services, among them the player's command, which run here.
        runServices();
        list.measure(0, 0);
        // Laid out again so the rows rebound after the tap show the current-track mark.
        list.layout(0, 0, 480, 800);
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.row_current).getVisibility());
        return player.isPlaying() ? player.getNowPlayingText() : "nothing";
    }

    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                player.onStartCommand(intent, 0, 1);
            else
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Picks Track info in a row's menu; gives the info dialog once the lookup is done. */
    private Dialog trackInfo(int row) throws InterruptedException {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row adds its items to the builder, as when the user long-presses it.
        list.getChildAt(row).createContextMenu(menu);
        // The first item of the row menu is Track info.
        screen.onContextItemSelected(menu.getItem(0));
        // Polls for up to 10 s (10_000_000_000 ns), idling the looper every 10 ms until an
        // AlertDialog appears. The lookup finishes off the main thread and posts the dialog. On
        // timeout the latest dialog of any kind is returned.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog)
                break;
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Views that are not visible read as "hidden", so the tests can assert that a field is
        // absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "hidden";
    }

    @Test
    public void audio532246ShowsABundledTracksGenre() throws Exception {
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio532246/tones.mp3")) {
            // Keyed by the same "asset@offset" name the descriptor transform gives, so the lookup
            // for the bundled file finds it.
            ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(),
                    MediaMetadataRetriever.METADATA_KEY_GENRE, "Test tones");
        }
        assertEquals("Good Evening", openAndPlay(Audio532246.class));
        Dialog info = trackInfo(1);
        assertEquals("Four Tones", text(info, R.id.title_text));
        // For this bundled track the year field is relabelled and shows the genre.
        assertEquals("Genre", text(info, R.id.year_heading));
        assertEquals("Test tones", text(info, R.id.year_text));
        assertEquals("Four rising tones, bundled with the app.", text(info, R.id.description_text));
    }

    @Test
    public void audio532249ShowsARemoteFilesTitleTagAndAddress() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening");
        assertEquals("Good Evening", openAndPlay(Audio532249.class));
        Dialog info = trackInfo(2);
        assertEquals("Evening", text(info, R.id.title_text));
        assertEquals("Address", text(info, R.id.year_heading));
        assertEquals(REMOTE, text(info, R.id.year_text));
        assertEquals("hidden", text(info, R.id.description_text));
    }

    @Test
    public void audio532267ShowsTheLiveStreamsFigures() throws Exception {
        // The path is resolved against the working directory, the module root under Maven.
        File song = new File("src/main/assets/Audio531908/welcome.mp3");
        try (StreamServer station = new StreamServer(0, song);
                InputStream listener = new URL("http://127.0.0.1:" + station.getPort() + "/stream").openStream()) {
            // Reading one byte keeps the connection open as a live listener, so the server counts
            // one.
            listener.read();
            // The saved playlist (as an earlier run would have left it) names the station's spare port.
            String[] titles = {"Welcome", "Four Tones", "Good Evening", "Mivorio Radio"};
            Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(Audio532267.class.getName(), null);
            saved.path = "Audio532267/playlist_972790_546104_532267";
            // The fourth entry is a stream at the station's real port, so the screen's saved
            // playlist points at the live server.
            new Playlist.PlaylistLoader(saved.expand(new String[]{"welcome.mp3", "tones.mp3", REMOTE,
                    "http://127.0.0.1:" + station.getPort() + "/stream"}, titles, titles,
                    new String[]{"asset", "asset", "remote", "stream"}).build()).save(app, "Audio532267_playlist.json");
            assertEquals("Good Evening", openAndPlay(Audio532267.class));
            Dialog info = trackInfo(3);
            // Station name and one more line, set apart by a blank line.
            assertEquals("Mivorio Radio" + N + N + "welcome", text(info, R.id.title_text));
            assertEquals("Online" + N + "Listeners: 1 (1 unique)" + N + "Peak listeners: 1" + N + "Max listeners: 32"
                    + N + "Bitrate: " + StreamServer.readBitrate(song) + " kbps", text(info, R.id.shoutcast_text));
            assertEquals("hidden", text(info, R.id.year_text));
        }
    }
}
