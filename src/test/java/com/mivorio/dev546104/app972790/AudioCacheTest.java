/*
 * Checks that the audio cache service turns a download whose server answers with an HTML content
 * type into an error. The download is served by a local HTTP server on a free loopback port. setUp
 * builds the environment: a fresh broadcast manager, the server, mounted external storage and
 * AsyncTasks run inline. It then starts the cache service and records the service's error
 * broadcasts; tearDown undoes these steps. runServices drains the started intents and runs each
 * one aimed at a cache service class as an IntentService at once, idling the main looper between
 * runs. A queued download thus passes through every stage before the asserts read the item, the
 * disk, the last broadcast and the foreground state.
 */
package com.mivorio.dev546104.app972790;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A refused download, through AudioCacheService and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Body of the download: 300000 bytes, filled with 7 in setUp and sent with a fixed
     * Content-Length of that size.
     */
    private static final byte[] AUDIO = new byte[300000];
    /**
     * The IntentService classes runServices runs itself. Any other started intent is handed back
     * to the caller, not run.
     */
    private static final List<Class<? extends IntentService>> SERVICES = Arrays.asList(
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    /**
     * Every intent the receiver gets, in arrival order; the test reads only the last one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Without this reset, receivers registered by earlier tests in the same JVM would also get
        // this test's broadcasts.
        AudioServiceTest.newLocalBroadcastManager();
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path ends in .mp3, but the reply is declared as HTML; this mismatch is what the test
        // expects to be refused.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", AUDIO));
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work then runs on the calling thread, so it has finished by the time the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_ERROR);
        // An intent filter matches only when it lists every category the intent carries, so
        // broadcasts tagged with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        startCacheService();
        // Registered after the start-up runServices, so broadcasts from loading the cache file
        // were delivered while the looper idled and are not recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** As the screens do on binding: the shared cache file is loaded. A new process has no maps yet. */
    private void startCacheService() {
        AudioCacheService.registerCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentFile("audio_cache.dat");
        // Runs whatever the service started during creation and setCurrentFile, so the service is
        // settled before a test queues anything.
        runServices();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A positive length makes the reply a fixed-length body rather than a chunked one.
        exchange.sendResponseHeaders(200, body.length);
        // Closing the response body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the cache's services that were started, as the system would, and returns the other intents started. */
    private List<Intent> runServices() {
        List<Intent> others = new ArrayList<>();
        // Idles first so work posted by the caller runs and records its startService calls before
        // the first poll.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            boolean ours = false;
            for (Class<? extends IntentService> type : SERVICES) {
                if (type.getName().equals(intent.getComponent().getClassName())) {
                    // Runs the whole lifecycle synchronously: onCreate, onHandleIntent for this
                    // intent, then onDestroy.
                    Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
                    ours = true;
                }
            }
            if (!ours)
                others.add(intent);
            // Results posted back to the main thread, such as broadcasts and further starts, run
            // here. A service started by the one just handled is therefore found on the next poll,
            // and the loop ends only once none is left.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    @Test
    public void aRefusedContentTypeIsAnErrorWithItsMessage() {
        String url = url("/page.mp3");
        service.queueDownload(url);
        runServices();

        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(new File(service.getFilePath(url)).exists());
        // Takes the last error broadcast; if none arrived, the list is empty and this throws.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
