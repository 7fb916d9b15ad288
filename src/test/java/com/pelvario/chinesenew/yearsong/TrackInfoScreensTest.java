/*
 * Runs every screen listed in Activity000.SCREENS against one playlist of four tracks and opens
 * "Track info" on each row: an asset, a local file and two live streams. A local HTTP server
 * answers the stream status page at /7.html, and the statusPageFound flag decides whether it
 * returns a page or a 404. Each screen first gets its playlist saved under its own name, is opened
 * from the launcher, and then has its manager run. The asset and file rows must show the fake
 * tags. The working stream must show listener and bitrate lines. The failing stream, asked twice,
 * must hit the server only once.
 */
package com.pelvario.chinesenew.yearsong;

import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.infoDialog;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.select;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.text;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Long-press "Track info" on every screen: tags of an asset and a file, a live stream's status page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts hits on /7.html so the test can prove a failed status page is requested only once.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads it while the test thread switches it
     * between the good and bad stream checks.
     */
    private volatile boolean statusPageFound = true;
    private HttpServer server;
    private AudioService audioService; // held here: the screens bind it weakly

    @After
    public void stop() {
        server.stop(0);
    }

    private static void tag(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lion Dance Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Spring Festival");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    /** Long-presses the row, picks "Track info" and waits for the info dialog. */
    private static Dialog trackInfo(Activity screen, int row) throws InterruptedException {
        // Rows 0 and 1 are the asset and file tracks, and rows 2 and 3 are the streams, in the
        // order they are added to the playlist.
        select(screen, 6, row);
        waitFor(() -> infoDialog(screen) != null);
        Dialog dialog = infoDialog(screen);
        // The platform prepares a managed dialog on every show, Robolectric only when it creates it.
        screen.removeDialog(2);
        return dialog;
    }

    @Test
    public void everyScreenShowsTagsAndAsksAFailedStatusPageOnce() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = "<html><body>12,1,45,100,9,128,Dragon Song</body></html>".getBytes("UTF-8");
            // A length of -1 sends a 404 with no body, so the loader sees a missing status page
            // rather than an empty one.
            exchange.sendResponseHeaders(statusPageFound ? 200 : 404, statusPageFound ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(statusPageFound ? body : new byte[0]);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String file = new File(app.getFilesDir(), "tagged.wav").getPath();
        // Every file descriptor is mapped to the key "asset", so an asset track opened by
        // descriptor finds the tags registered under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tag(DataSource.toDataSource("asset"), "Bell");
        tag(DataSource.toDataSource(file), "Gong");
        audioService = ScreenTestSupport.bindAudioService();

        for (Class<?> screenClass : Activity000.SCREENS) {
            String name = screenClass.getSimpleName();
            // The name suffix drops the first five characters, so a screen named Audio259606 gets
            // a playlist id ending in 259606.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(name + "/playlist_740839_633959_" + name.substring(5), "Test");
            expander.folder = name;
            expander.tracks.add(new AudioItem("track1.wav", "Bell", "", AudioItem.TrackType.ASSET));
            expander.tracks.add(new AudioItem(file, "Gong", "", AudioItem.TrackType.FILE));
            // Both streams share the server's host, so whichever row is tapped, the status page
            // fetched is this server's /7.html and its answer depends only on statusPageFound.
            expander.tracks.add(new AudioItem(base + "/good", "Radio", "", AudioItem.TrackType.STREAM));
            expander.tracks.add(new AudioItem(base + "/bad", "Radio", "", AudioItem.TrackType.STREAM));
            // Saved under the screen's name before the screen opens, so the screen finds this list
            // when it starts.
            new Playlist.PlaylistLoader(expander.build()).save(app, name + "_playlist.json");
            Activity screen = ScreenTestSupport.openFromLauncher(screenClass.asSubclass(Activity.class));
            ScreenTestSupport.runManager(ScreenTestSupport.manager(screenClass));
            if (screenClass == Audio259607.class) {
                // Audio259607 lists its resource arrays and loads no saved list.
                ReflectionHelpers.setField(screen, "playlist", expander.build());
            }

            for (int row = 0; row < 2; row++) {
                Dialog dialog = trackInfo(screen, row);
                assertEquals(name, row == 0 ? "Bell" : "Gong", text(dialog, R.id.title_text));
                // Audio259621 lists the tags in the dialog's stream section.
                String tags = screenClass == Audio259621.class ? text(dialog, R.id.shoutcast_text)
                        : text(dialog, R.id.artist_text) + "\n" + text(dialog, R.id.album_text) + "\n" + text(dialog, R.id.year_text);
                for (String value : new String[]{"Lion Dance Band", "Spring Festival", "2024"}) {
                    assertTrue(name + ": " + tags, tags.contains(value));
                }
            }

            statusPageFound = true;
            String status = text(trackInfo(screen, 2), R.id.shoutcast_text);
            // From the served page 12,1,45,100,9,128, the expected text uses 12 current and 9
            // unique listeners and a bitrate of 128, matching the field order parsed in
            // TrackInfoTest.
            assertTrue(name + ": " + status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9))
                    && status.contains(app.getString(R.string.metadata_bitrate, 128)));

            statusPageFound = false;
            // Reset after the good-stream check, so only requests made for the failing stream are
            // counted.
            statusRequests.set(0);
            trackInfo(screen, 3);
            trackInfo(screen, 3);
            // One hit after two requests shows the failed status page is not requested again for
            // the same screen.
            assertEquals(name, 1, statusRequests.get());
        }
    }
}
