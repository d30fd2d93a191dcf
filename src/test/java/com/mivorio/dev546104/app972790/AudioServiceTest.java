/*
 * Drives AudioService through start intents while Robolectric's ShadowMediaPlayer plays the
 * sources: two bundled assets, named by their offset in the package, and two URLs, each 1000 ms
 * long. setUp records each broadcast as its state extra or, failing that, the short action name.
 * It binds the service and gives it a playlist built from the screen's resource arrays. send
 * delivers one action with a track index and then idles, so received holds everything that command
 * caused. The tests check the broadcast sequence and player state, the foreground notification,
 * end-of-track advance under each repeat and shuffle mode, skipping a failing track, and loading a
 * saved playlist through a pending intent.
 */
package com.mivorio.dev546104.app972790;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's actions, broadcasts and extras.
     */
    private static final String P = "com.mivorio.dev546104.app972790.";
    /**
     * Track 2 of the screen's playlist: PREVIOUS from track 3 lands on it, and the failure test
     * makes it throw.
     */
    private static final String REMOTE = "http://localhost:8080/evening.mp3";
    /**
     * Screen activity class, used as the playlist id and expected as the target of the
     * notification's content intent.
     */
    private static final String SCREEN = P + "Audio531908";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        newLocalBroadcastManager();
        // Assets are opened as file descriptors: name them by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : new String[]{"welcome.mp3", "tones.mp3"}) {
            // The start offset is the asset's position in the package. Put through the transform
            // above, it gives the same name the player sees when the asset is opened as a
            // descriptor.
            try (AssetFileDescriptor fd = app.getAssets().openFd("Audio531908/" + asset)) {
                addMedia("asset@" + fd.getStartOffset());
            }
        }
        // MediaInfo(1000, 0) gives the source a 1000 ms duration and no preparation delay.
        addMedia(REMOTE);
        addMedia("http://localhost:8000/stream");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so a track change records "TRACK_CHANGED", while a broadcast
                // with a state extra records the state itself, such as "Playing".
                String action = intent.getAction().substring((P + "broadcast.").length());
                received.add(intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE") : action);
            }
        }, filter);
        // Bound as the screens bind it, with the screen's own playlist.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // Only created, not started: the service begins in bound mode, as under a screen.
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The test then calls the service through the binder's reference, as a screen does.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).fromResources(app,
                R.array.Audio531908_track_files, R.array.Audio531908_track_titles,
                R.array.Audio531908_track_descriptions, R.array.Audio531908_track_types);
        // path and id are set before build, so the playlist carries the screen's id.
        expander.path = "Audio531908/playlist_972790_546104_531908";
        expander.id = SCREEN;
        playlist = expander.build();
        service.setPlaylist(playlist);
    }

    /**
     * Screens and services of earlier tests in this JVM stay registered with the process-wide
     * LocalBroadcastManager and would act on this test's broadcasts, so each test starts a new one.
     */
    static void newLocalBroadcastManager() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Nulling the static field makes the next getInstance build a new manager.
        instance.set(null, null);
    }

    private static void addMedia(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void send(String action, int index) {
        // Flags 0 and start id 1 on every command.
        controller.withIntent(new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", index))
                .startCommand(0, 1);
        // Idles so the player callbacks and broadcasts the command posted have all run before the
        // test asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAnAssetOfThePlaylistFolderInTheForeground() {
        send("PLAY", 0);

        // One PLAY yields the preparing state, position, text and track broadcasts, then the
        // playing state, in that order.
        assertEquals(Arrays.asList("Preparing", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Playing"),
                received);
        assertTrue(service.isPlaying());
        assertEquals("Welcome", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The notification's content intent reopens the screen and marks the open as coming from
        // the notification, with the track to play.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals(0, open.getIntExtra("AutoPlayTrack", -1));
    }

    @Test
    public void pauseResumeSeekNextPreviousAndStopActOnThePlayer() {
        send("PLAY", 2);
        send("PAUSE", 2);
        assertTrue(service.isPaused());
        send("PLAY", 2);
        service.seekTo(500);
        // Idled because the seek's completion is posted to the looper; it adds the last
        // POSITION_CHANGED.
        idle();
        assertEquals(Arrays.asList("Preparing", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Playing",
                "Paused", "Playing", "POSITION_CHANGED"), received);
        assertEquals(500, service.getCurrentPosition());
        assertTrue(service.isStreaming());

        send("NEXT", 0);
        assertEquals("Mivorio Radio", service.getCurrentItem().title);
        send("PREVIOUS", 0);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        send("STOP", 0);
        assertTrue(service.isStopped());
        // A stopped service reports its position as -1.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    /** Ends the track at start under the modes; the index played next, or -1 once stopped. */
    private int afterEnd(Playlist.RepeatMode repeat, int start) {
        playlist.repeatMode = repeat;
        send("PLAY", start);
        // Moving the clock forward by the track's full 1000 ms lets the shadow player complete it,
        // so the service handles the track's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return service.isPlaying() ? playlist.getCurrentIndex() : -1;
    }

    @Test
    public void trackEndAdvancesByRepeatAndShuffleMode() {
        // Off from track 1 goes on to 2. Off from the last track, 3, stops. All tracks from 3
        // wraps to 0. One track replays 1.
        assertEquals(2, afterEnd(Playlist.RepeatMode.OFF, 1));
        assertEquals(-1, afterEnd(Playlist.RepeatMode.OFF, 3));
        assertEquals(0, afterEnd(Playlist.RepeatMode.ALL_TRACKS, 3));
        assertEquals(1, afterEnd(Playlist.RepeatMode.ONE_TRACK, 1));

        // Shuffled, the service follows the playlist's order: all four tracks, then the first again.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> played = new ArrayList<>();
        // Each run starts at the index the last one moved to, so the four results follow the
        // shuffled order from track 0.
        for (int i = 0, index = 0; i < 4; i++)
            played.add(index = afterEnd(Playlist.RepeatMode.ALL_TRACKS, index));
        // Four distinct indices means no track came twice before the wrap back to 0.
        assertEquals(4, new HashSet<>(played).size());
        assertEquals(0, (int) played.get(3));
    }

    @Test
    public void aFailingTrackIsReportedAndSkipped() {
        // The shadow player now throws when this source is set, so track 2 fails as soon as it is
        // played.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        send("PLAY", 2);

        assertTrue(received.contains("ERROR"));
        assertEquals(1, service.errorCount);
        // After one error the service moves to track 3 and plays it.
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void postDownloadPlayIntentLoadsItsPlaylistAndPlaysTheNamedTrack() throws IOException {
        new Playlist.PlaylistLoader(playlist).save(app, "Audio531908_playlist.json");
        // With the playlist saved and the service's own copy dropped, only the load intent can
        // restore it.
        service.setPlaylist(null);
        Intent load = Audio531908_PlaylistManager.createLoadIntent(app, "Audio531908_playlist.json");
        controller.withIntent(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(P + "extra.TITLE", "Good Evening")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE))).startCommand(0, 2);

        // The service fires the pending intent; Robolectric records it as a started service, and
        // the test runs the manager for it by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        Robolectric.buildIntentService(Audio531908_PlaylistManager.class, started).create().handleIntent();
        idle();

        assertEquals(SCREEN, service.getPlaylist().id);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
