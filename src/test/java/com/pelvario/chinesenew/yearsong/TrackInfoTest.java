/*
 * Checks how AudioLoader turns a stream's status page into a TrackInfo2. serve starts a local
 * server that may publish /7.html. load runs the loader on the server's /stream URI, waits for it,
 * and records each callback in order. A served page yields one parsed result. A missing page
 * yields an error carrying the URI and then the shared empty info.
 */
package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Holds TrackInfo2 results and "uri code" error strings in the order the callbacks fire, so
     * the tests can check both order and count.
     */
    private final List<Object> calls = new ArrayList<>();

    /** Serves the status page at /7.html, or nothing (404) when page is null. */
    private String serve(final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With no context registered, HttpServer answers every path with 404.
        if (page != null) {
            server.createContext("/7.html", exchange -> {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void load(String uri) throws Exception {
        AudioLoader loader = new AudioLoader(new AudioLoader.LoadCallback() {
            @Override
            public void onLoaded(TrackInfo2 info) {
                calls.add(info);
            }

            @Override
            public void onError(String uri, int code) {
                calls.add(uri + " " + code);
            }
        });
        loader.execute(uri);
        // get blocks until the background work is done. The main looper is then idled so callbacks
        // posted to the main thread run before the assertions.
        loader.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusPageIsParsed() throws Exception {
        load(serve("<html><body>12,1,45,100,9,128,Artist - Song, live</body></html>"));

        assertEquals(1, calls.size());
        TrackInfo2 info = (TrackInfo2) calls.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(45, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The title keeps everything after the sixth comma, including its own comma.
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void missingStatusPageReportsTheUriThenEmpty() throws Exception {
        String uri = serve(null);
        load(uri);

        assertEquals(2, calls.size());
        // The missing page is reported as code -1 for the requested URI, and afterwards onLoaded
        // still receives the shared empty instance.
        assertEquals(uri + " -1", calls.get(0));
        assertSame(TrackInfo2.empty(), calls.get(1));
    }
}
