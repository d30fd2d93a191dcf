/*
 * Tests StreamMetadataTask lookups against local servers and SetRingtoneService jobs for generated
 * MP3 files. lookUp runs the task, waits up to 20 seconds and idles the main looper so the
 * listener callbacks arrive. On success the result holds the metadata; on failure code and
 * failedUri hold the report. setSound registers a receiver for the ringtone broadcasts, runs one
 * job synchronously and returns what it heard.
 */
package com.mivorio.dev546104.app972790;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Reset to 0 at the start of each lookUp, so a nonzero value comes from that lookup's
     * onResult.
     */
    private int code;
    private String failedUri;

    /** Half a second of 128 kbps MP3 frames. */
    private File mp3(String name) throws Exception {
        // Twenty frames of 417 bytes each; every frame starts with the same three header bytes,
        // and the remaining bytes stay zero.
        byte[] frames = new byte[417 * 20];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xff;
            frames[i + 1] = (byte) 0xfb;
            frames[i + 2] = (byte) 0x90;
        }
        File file = temp.newFile(name);
        Files.write(file.toPath(), frames);
        return file;
    }

    /** Runs the stream task; code and failedUri hold a failure's report (code 0: none). */
    private TrackInfo2 lookUp(String uri) throws Exception {
        // A one-element array, because the anonymous listener cannot assign a local variable.
        final TrackInfo2[] result = new TrackInfo2[1];
        code = 0;
        new StreamMetadataTask(new StreamMetadataTask.ActionListener() {
            @Override
            public void onMetadata(TrackInfo2 metadata) {
                result[0] = metadata;
            }

            @Override
            public void onResult(String uri, int failure) {
                failedUri = uri;
                code = failure;
            }
        }).execute(uri).get(20, TimeUnit.SECONDS);
        // The listener callbacks are posted to the main thread and run only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void streamFiguresAreTheStationsNow() throws Exception {
        // The ampersand and comma in the file name check that the song title keeps them and drops
        // only ".mp3".
        try (StreamServer station = new StreamServer(0, mp3("Tom & Jerry, Live.mp3"))) {
            String uri = "http://127.0.0.1:" + station.getPort() + "/";
            try (InputStream listener = new URL(uri).openStream()) {
                // Reading one byte keeps a connected listener, which the station reports as one
                // current, peak and reported listener.
                listener.read();
                TrackInfo2 info = lookUp(uri);
                assertEquals(0, code);
                // One listener connected, the server's maximum of 32, and a bitrate of 128 taken
                // from the frames.
                assertEquals(Arrays.asList(1, 1, 1, 32, 1, 128), Arrays.asList(info.currentListeners, info.status,
                        info.peakListeners, info.maxListeners, info.reportedListeners, info.bitrate));
                assertEquals("Tom & Jerry, Live", info.getSongTitle());
            }
        }
    }

    @Test
    public void failedLookupsTellTheirCode() throws Exception {
        // A one-element array lets the test change the handler's status code between lookups.
        final int[] answer = {404};
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The lookup for the stream uri is answered by this context, so the code in answer decides
        // how the task ends.
        web.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes();
            exchange.sendResponseHeaders(answer[0], page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        String uri = "http://127.0.0.1:" + web.getAddress().getPort() + "/;stream.mp3";
        // A 404 gives the shared empty instance and ERROR_HTTP, with the uri that was asked for.
        assertSame(TrackInfo2.empty(), lookUp(uri));
        assertEquals(StreamMetadataTask.ERROR_HTTP, code);
        assertEquals(uri, failedUri);
        // A 200 page that holds no status figures yields ERROR_NO_STATUS.
        answer[0] = 200;
        lookUp(uri);
        assertEquals(StreamMetadataTask.ERROR_NO_STATUS, code);
        // With the server stopped, the connection fails and the report is ERROR_NETWORK.
        web.stop(0);
        lookUp(uri);
        assertEquals(StreamMetadataTask.ERROR_NETWORK, code);
        // This socket listens but never accepts a connection or answers, so a read can only time
        // out.
        try (ServerSocket mute = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The timeout is lowered to 300 ms so the test waits briefly; finally puts back 10000
            // because the field is static and shared by later tests.
            StreamMetadataTask.timeout = 300;
            lookUp("http://127.0.0.1:" + mute.getLocalPort() + "/");
            assertEquals(StreamMetadataTask.ERROR_TIMEOUT, code);
        } finally {
            StreamMetadataTask.timeout = 10000;
        }
    }

    /** Runs a ringtone job for a file; returns the broadcasts it sent. */
    private List<String> setSound(File track, int type) {
        final List<String> heard = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        // Both outcomes are heard, so a test can check that exactly one broadcast was sent and
        // which one.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        // The item points at the file through a file: uri and is typed REMOTE.
        AudioItem item = new AudioItem(track.toURI().toString(), "Tone", "", null, null, null, AudioItem.TrackType.REMOTE);
        Robolectric.buildIntentService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void trackBecomesTheSoundOfEachType() throws Exception {
        File track = mp3("tone.mp3");
        Context app = RuntimeEnvironment.getApplication();
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET), setSound(track, type));
            // The type's default sound uri has to open to the same bytes as the track.
            try (InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
                assertArrayEquals(Files.readAllBytes(track.toPath()), sound.readAllBytes());
            }
        }
    }

    @Test
    public void missingTrackIsAnError() throws Exception {
        // The file is created and then deleted, so its uri is well formed but names no file.
        File gone = mp3("gone.mp3");
        gone.delete();
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_ERROR), setSound(gone, RingtoneManager.TYPE_ALARM));
    }
}
