/*
 * Robolectric tests for the audio cache service against a local HTTP server. The send helper
 * delivers action intents to one service instance, which is kept across calls in a test unless a
 * new one is asked for. The service hands its work to other intent services. runStarted takes the
 * next of those, runs it synchronously and idles the main looper so its broadcasts arrive, and
 * lastAction reads the newest broadcast. The tests cover downloading once, an HTML answer,
 * deleting, and saving then loading the cache into a second instance.
 */
package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix that the action, extra and broadcast names are built on.
     */
    private static final String P = "com.pelvario.chinesenew.yearsong.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Set by the first send in a test and reused afterwards, so cache state persists between the
     * calls in that test.
     */
    private ServiceController<AudioCacheService> controller;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; url reads the actual port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html get a text/html type, and every other path gets audio/mpeg;
            // either way the body is the same 4 bytes.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[]{1, 2, 3, 4});
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends an intent to the cache service as a screen does (one service instance per test unless new). */
    private AudioCacheService send(String action, String extra, String value, boolean newInstance) {
        // Builds the action from the given name, for example DOWNLOAD becomes the prefix plus
        // "AudioCache.action.DOWNLOAD".
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        if (controller == null || newInstance)
            controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        controller.withIntent(intent).startCommand(0, 1);
        // Idling the main looper delivers any broadcast the command sent before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Runs the service the cache service started, as the system would, and delivers its broadcasts. */
    private <T extends IntentService> void runStarted(Class<T> type) {
        // Fails unless the next started service is of the expected class, which keeps the test's
        // order of steps matched to the service's.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastAction() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws on an empty broadcast list; callers use it only after a step that broadcasts.
        return sent.get(sent.size() - 1).getAction();
    }

    private AudioCacheService download(String uri) {
        AudioCacheService service = send("DOWNLOAD", "FROM_URI", uri, false);
        runStarted(FileDownloader.class);
        return service;
    }

    @Test
    public void downloadCachesTheFileOnceThenAnswersAlreadyInCache() {
        AudioCacheService service = download(url("/a.mp3"));
        List<String> cacheActions = new ArrayList<>();
        // The prefix filter matches both DOWNLOADING and DOWNLOADED while skipping unrelated
        // broadcasts.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.getAction().startsWith(P + "AudioCache.broadcast.DOWNLOAD"))
                cacheActions.add(sent.getAction());
        assertEquals(Arrays.asList(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED"), cacheActions);
        File file = new File(service.getPath(url("/a.mp3")));
        // The file sits in an "audio" folder under the app cache dir and holds the server's 4
        // bytes.
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertEquals(4, file.length());

        // A second download of the same URI is answered from the cache and starts no downloader.
        send("DOWNLOAD", "FROM_URI", url("/a.mp3"), false);
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", lastAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlAnswerEndsInError() {
        AudioCacheService service = download(url("/page.html"));
        assertEquals(P + "AudioCache.broadcast.ERROR", lastAction());
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url("/page.html")));
        assertFalse(service.isCached(url("/page.html")));
        // After the error, no file is left at the path the service reports for that URI.
        assertFalse(new File(service.getPath(url("/page.html"))).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        // Any AsyncTask started through Robolectric's paused AsyncTask shadow runs inline, so the
        // delete completes before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService service = download(url("/a.mp3"));
        File file = new File(service.getPath(url("/a.mp3")));
        assertTrue(file.exists());

        send("DELETE", "FROM_URI", url("/a.mp3"), false);
        assertEquals(P + "AudioCache.broadcast.DELETED", lastAction());
        assertFalse(file.exists());
        assertFalse(service.isCached(url("/a.mp3")));
    }

    @Test
    public void savedCacheLoadsIntoAnotherInstance() {
        AudioCacheService first = download(url("/a.mp3"));
        send("SAVE_CACHE", "FILENAME", "test_cache.dat", false);
        runStarted(AudioCacheSaver.class);
        assertEquals(P + "AudioCache.broadcast.SAVED", lastAction());

        AudioCacheService second = send("LOAD_CACHE", "FILENAME", "test_cache.dat", true);
        // Before the loader runs, the new instance does not yet know the URI.
        assertFalse(second.contains(url("/a.mp3")));
        runStarted(AudioCacheLoader.class);
        assertEquals(P + "AudioCache.broadcast.LOADED", lastAction());
        assertTrue(second.isCached(url("/a.mp3")));
        // The loaded entry points at the same file that the first instance downloaded, and its
        // state is DOWNLOADED.
        assertEquals(first.getPath(url("/a.mp3")), second.getPath(url("/a.mp3")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getStatus(url("/a.mp3")));
    }
}
