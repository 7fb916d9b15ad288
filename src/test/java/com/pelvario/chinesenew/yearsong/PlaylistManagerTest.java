/*
 * Tests the playlist managers by running each intent synchronously through Robolectric's
 * IntentService controller. After each run the tests read the manager's static playlist, its
 * status and the last broadcast it sent. expand copies what the screen does: it seeds an empty
 * playlist, then sends EXPAND with the track arrays. load sends LOAD with a file name and a
 * maximum age. Two tests loop over every screen's manager from Activity000.SCREENS. The rest cover
 * PlaylistExpander fetching m3u lists from a local HttpServer, and AudioListAdapter drawing rows
 * for a playlist.
 */
package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names carry the screen's name, while extra names do not, so EXTRA
     * serves every manager.
     */
    private static final String MANAGER = "com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.";
    private static final String EXTRA = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.";
    /**
     * The name of a file in the app's files directory, as getFileStreamPath resolves it.
     */
    private static final String FILE = "Audio259606_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs one intent through the manager as the IntentService would. */
    private void run(Intent intent) {
        // handleIntent runs onHandleIntent on the test thread, so its results exist when run
        // returns.
        Robolectric.buildIntentService(Audio259606_PlaylistManager.class, intent).create().handleIntent();
    }

    /** What Audio259606.expandPlaylist sends: an empty seed through the setter, then EXPAND. */
    private void expand() {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.key = "Audio259606/playlist_740839_633959_259606";
        // The manager expands the playlist held in its static field, so the seed must be set
        // before EXPAND runs.
        Audio259606_PlaylistManager.setPlaylist(seed.build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, app, Audio259606_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio259606_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio259606_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio259606_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio259606_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Saving after expanding writes FILE, which the load tests then read back.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(intent);
    }

    private void load(long maxAge) {
        Intent intent = new Intent(MANAGER + "action.LOAD", null, app, Audio259606_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // The maximum age is in milliseconds; it decides between a FRESH and a STALE load.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        run(intent);
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    /**
     * Fails with an index error if nothing has been broadcast.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void expandReplacesTheM3uByItsTracksAndSaves() {
        expand();
        Playlist playlist = Audio259606_PlaylistManager.getPlaylist();
        // more.m3u is replaced by its single entry, track3.wav, giving three tracks.
        assertEquals(Arrays.asList("track1.wav", "track2.wav", "track3.wav"), uris(playlist));
        assertEquals("Drum beat", playlist.getItem(2).title);
        assertTrue(playlist.getItem(2).isAsset());
        // The folder equals the part of the key before the slash.
        assertEquals("Audio259606", playlist.folder);
        assertEquals(PlaylistStatus.SAVED, Audio259606_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadGivesTheSavedListBack() {
        expand();
        Playlist saved = Audio259606_PlaylistManager.getPlaylist();
        // Clearing the static playlist means a non-null result after LOAD must come from the saved
        // file.
        Audio259606_PlaylistManager.setPlaylist(null);
        // 86400000 ms is 24 hours, so the file saved moments earlier is young enough to load as
        // FRESH.
        load(86400000L);
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        Playlist loaded = Audio259606_PlaylistManager.getPlaylist();
        assertTrue(loaded.isEqualTo(saved));
        assertEquals("Drum beat", loaded.getItem(2).title);
        assertEquals(PlaylistStatus.FRESH, Audio259606_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadOfAMissingFileEndsNotFound() {
        // This test saves no file before loading.
        load(86400000L);
        Intent sent = lastBroadcast();
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", sent.getAction());
        assertEquals("NOT_FOUND", sent.getStringExtra(EXTRA + "STATUS"));
    }

    /** Every screen's own manager, with the prefix of its actions and broadcasts. */
    private static Map<String, Class<? extends IntentService>> managers() throws ClassNotFoundException {
        Map<String, Class<? extends IntentService>> managers = new LinkedHashMap<>();
        // For Audio259606 this builds the same prefix as MANAGER.
        for (Class<?> screen : Activity000.SCREENS) {
            managers.put("com.pelvario.chinesenew.yearsong." + screen.getSimpleName() + ".PlaylistManager.",
                    ScreenTestSupport.manager(screen));
        }
        return managers;
    }

    @Test
    public void loadOfAFileThatIsNotJsonIsAnErrorOnEveryManager() throws Exception {
        for (Map.Entry<String, Class<? extends IntentService>> manager : managers().entrySet()) {
            // For example, Audio259606_PlaylistManager gives Audio259606_playlist.json, the same
            // name as FILE.
            String file = manager.getValue().getSimpleName().replace("_PlaylistManager", "_playlist.json");
            OutputStream out = new FileOutputStream(app.getFileStreamPath(file));
            // Markup instead of JSON must end as ERROR_LOADING, with no maximum age given.
            out.write("<html>".getBytes("UTF-8"));
            out.close();
            Intent intent = new Intent(manager.getKey() + "action.LOAD", null, app, manager.getValue());
            intent.putExtra(EXTRA + "FILENAME", file);
            Robolectric.buildIntentService(manager.getValue(), intent).create().handleIntent();
            assertEquals(manager.getKey() + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
            assertEquals(manager.getKey(), "ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelledOnEveryManager() throws Exception {
        for (Map.Entry<String, Class<? extends IntentService>> manager : managers().entrySet()) {
            for (Field field : manager.getValue().getDeclaredFields()) {
                // Sets each Playlist-typed field as a static field, so EXPAND has a seed playlist
                // on every manager.
                if (field.getType() == Playlist.class) {
                    ReflectionHelpers.setStaticField(field, new Playlist.PlaylistExpander("seed", "Seed").build());
                }
            }
            IntentService service = Robolectric.buildIntentService(manager.getValue(), null).create().get();
            // CANCEL goes through onStartCommand before EXPAND is handled, so the expansion starts
            // already cancelled.
            service.onStartCommand(new Intent(manager.getKey() + "action.CANCEL"), 0, 1);
            // Broadcasts counted from here belong to the EXPAND alone.
            int before = shadowOf(app).getBroadcastIntents().size();
            // onHandleIntent is protected, so it is called by reflection, with an EXPAND that
            // carries no array extras.
            ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, new Intent(manager.getKey() + "action.EXPAND")));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Exactly one broadcast, an ERROR with status CANCELLED_EXPANDING, must follow the
            // cancelled EXPAND.
            assertEquals(manager.getKey(), 1, sent.size() - before);
            assertEquals(manager.getKey() + "broadcast.ERROR", sent.get(before).getAction());
            assertEquals(manager.getKey(), "CANCELLED_EXPANDING", sent.get(before).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void loadOfAnOldFileIsStale() throws Exception {
        expand();
        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age, so LOAD reports
        // STALE.
        Thread.sleep(20);
        load(10L);
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    /** The manager's own call, on arrays naming m3u lists served on 127.0.0.1. */
    private Playlist expandRemote(String path) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // Two entries: a relative song.mp3 titled by the EXTINF line, and an absolute URL that
            // carries no EXTINF.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Remote song\nsong.mp3\nhttp://127.0.0.1/b.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Entry 0 is an asset that is kept as is; entry 1 is typed playlist and is fetched and
            // replaced by its two entries, giving three tracks.
            return new Playlist.PlaylistExpander("Audio259606/remote", "Remote")
                    .expand(new String[]{"track1.wav", base + path}, new String[]{"One", "More"},
                            new String[]{"", ""}, new String[]{"asset", "playlist"})
                    .build();
        } finally {
            // The server stops only after build returns, so it serves the fetch made during
            // expand.
            server.stop(0);
        }
    }

    @Test
    public void remoteM3uExpandsToUrls() throws Exception {
        Playlist playlist = expandRemote("/list.m3u");
        assertEquals(3, playlist.size());
        // The relative song.mp3 is resolved against the list's URL, so it carries the server's
        // port.
        assertTrue(playlist.getUri(1).matches("http://127\\.0\\.0\\.1:\\d+/song\\.mp3"));
        assertEquals("http://127.0.0.1/b.mp3", playlist.getUri(2));
        assertEquals("Remote song", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).isDownloadable());
    }

    @Test
    public void unreadableM3uGivesNoPlaylist() throws Exception {
        // No context is registered for /missing.m3u, so the fetch gets an error response and
        // expansion yields null.
        assertNull(expandRemote("/missing.m3u"));
    }

    @Test
    public void adapterMarksThePlayingRowAndReportsTaps() {
        expand();
        Playlist playlist = Audio259606_PlaylistManager.getPlaylist();
        // Row 1 is current and playing, so its title is expected in bold and the others are not.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        final List<Integer> taps = new ArrayList<Integer>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new AudioListAdapter(activity, new AudioListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                taps.add(position);
            }
        }, new AudioListAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                // A long press is recorded as the negated position to tell it apart from a tap, so
                // the row-2 tap and long press give [2, -2].
                taps.add(-position);
            }
        }, playlist, R.layout.audio_list_row_audio259606));
        activity.setContentView(list);
        // Measuring and laying out the list creates its row views, which getChildAt needs.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);

        TextView first = (TextView) list.getChildAt(0).findViewById(android.R.id.text1);
        TextView second = (TextView) list.getChildAt(1).findViewById(android.R.id.text1);
        assertEquals("Lantern Night 1", first.getText().toString());
        assertTrue(first.getTypeface() == null || first.getTypeface().getStyle() == Typeface.NORMAL);
        assertEquals(Typeface.BOLD, second.getTypeface().getStyle());
        list.getChildAt(2).performClick();
        list.getChildAt(2).performLongClick();
        assertEquals(Arrays.asList(2, -2), taps);
    }
}
