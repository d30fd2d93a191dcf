/*
 * Runs three list screens as a user would: it opens each one, plays a row and reads the Track info
 * dialog. A real AudioService is created in setUp, and its binder is returned for any bind to that
 * service, so the screens and the test share one player. runServices drains the services the
 * screens start: player intents go to that instance, any other goes to a freshly built intent
 * service, and the main looper is idled after each. Media playback and tag lookups are served by
 * Robolectric shadows keyed by data source strings.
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

/** The screens Audio531916, Audio532114 and Audio532116: list, play and track info, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class SmallAudioScreensTest {

    /**
     * Registered with ShadowMediaPlayer in setUp so the player can prepare and play it.
     */
    private static final String REMOTE = "http://localhost:8080/evening.mp3";
    /**
     * The dialog texts join their lines with the platform separator, so the expected strings do
     * the same.
     */
    private static final String N = System.lineSeparator();

    private Application app;
    private AudioService player;
    private Activity screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Sources opened from a file descriptor are keyed as "asset@" plus the offset, which lets
        // a test register tags for a bundled asset by its start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService to AudioService receives this player's binder, so the screens control
        // the same instance the test checks.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(null));
    }

    /** Opens a screen: its manager and the player run as the system would run them. */
    private void open(Class<? extends Activity> screenClass) {
        screen = Robolectric.buildActivity(screenClass).setup().get();
        // Screens start their playlist manager and the player while being created, so those
        // services run before the list is read.
        runServices();
        list = screen.findViewById(R.id.recycler);
        // The RecyclerView creates child rows only after measure and layout, and getChildAt
        // depends on them.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    @SuppressWarnings("unchecked")
    private void runServices() {
        // Loops until no started service is left, since handling one intent can start another.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else {
                try {
                    // Any service other than AudioService is treated as an intent service; the
                    // class is looked up by the component's name.
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    // A started component whose class cannot be found fails the test.
                    throw new AssertionError(e);
                }
            }
            // Idling after each service lets its broadcasts and posted work reach the screen
            // before the next service runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps a row, which then holds the current-track mark; gives what the player plays. */
    private String play(int row) {
        list.getChildAt(row).performClick();
        // Tapping a row starts player commands, which have to run before the player is asked what
        // it plays.
        runServices();
        // Layout is repeated so the rows rebind and the tapped row shows its current-track mark.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(View.VISIBLE, list.getChildAt(row).findViewById(R.id.row_current).getVisibility());
        return player.isPlaying() ? player.getNowPlayingText() : "nothing";
    }

    /** Picks Track info in a row's menu; gives the info dialog once the lookup is done. */
    private Dialog trackInfo(int row) throws InterruptedException {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(row).createContextMenu(menu);
        // The first item of the row's context menu is Track info.
        screen.onContextItemSelected(menu.getItem(0));
        // The lookup finishes off the main thread, so the main looper is idled every 10 ms for up
        // to 10 seconds (10_000_000_000 ns) until an AlertDialog appears.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog)
                break;
        }
        // If the wait runs out, this gives whatever dialog came last, and the checks that follow
        // fail.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "hidden";
    }

    /** The list saved earlier is loaded: the remote file and a live stream of the stand-in server. */
    @Test
    public void audio531916ShowsTheLiveStreamsFigures() throws Exception {
        File song = new File("src/main/assets/Audio531908/welcome.mp3");
        // Port 0 lets the system choose a free port, which getPort then reports.
        try (StreamServer station = new StreamServer(0, song)) {
            String stream = "http://127.0.0.1:" + station.getPort() + "/stream";
            // The class name serves as the playlist id; the path and file name are the ones
            // Audio531916 loads.
            Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(Audio531916.class.getName(), null);
            saved.path = "Audio531916/playlist_972790_546104_531916";
            new Playlist.PlaylistLoader(saved.expand(new String[]{stream, REMOTE}, new String[]{"Radio", "Evening"},
                    new String[]{"", ""}, new String[]{"stream", "remote"}).build()).save(app, "Audio531916_playlist.json");
            // Opening the stream and reading one byte makes the server count a listener, which is
            // the 1 in the expected figures.
            try (InputStream listener = new URL(stream).openStream()) {
                listener.read();
                open(Audio531916.class);
                assertEquals(2, list.getAdapter().getItemCount());
                assertEquals("Evening", play(1));
                Dialog info = trackInfo(0);
                // The stream row shows its title, a blank line and the song title, here "welcome"
                // from the served file.
                assertEquals("Radio" + N + N + "welcome", text(info, R.id.title_text));
                // The expected bitrate is read from the same file the server streams, so it
                // matches whatever frames that file holds.
                assertEquals("Online" + N + "Listeners: 1 (1 unique)" + N + "Peak listeners: 1" + N
                        + "Max listeners: 32" + N + "Bitrate: " + StreamServer.readBitrate(song) + " kbps",
                        text(info, R.id.shoutcast_text));
            }
        }
    }

    @Test
    public void audio532114ShowsABundledTracksTags() throws Exception {
        // The asset's start offset forms the same "asset@" key that the descriptor transform in
        // setUp produces, so the shadow finds the artist.
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio532114/welcome.mp3")) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        }
        open(Audio532114.class);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Good Evening", play(2));
        Dialog info = trackInfo(0);
        assertEquals("Welcome", text(info, R.id.title_text));
        assertEquals("Mivorio", text(info, R.id.artist_text));
        // No album was registered, so that view is hidden.
        assertEquals("hidden", text(info, R.id.album_text));
        assertEquals("A short spoken welcome, bundled with the app.", text(info, R.id.description_text));
    }

    @Test
    public void audio532116ShowsARemoteFilesTags() throws Exception {
        // Tags for a remote file are keyed by its uri.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open(Audio532116.class);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Good Evening", play(2));
        Dialog info = trackInfo(2);
        assertEquals("Good Evening", text(info, R.id.title_text));
        assertEquals("2024", text(info, R.id.year_text));
        // A plain remote file has no stream figures, so that section is hidden.
        assertEquals("hidden", text(info, R.id.shoutcast_text));
    }
}
