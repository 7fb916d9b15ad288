/*
 * Robolectric tests for the Audio259607 screen and its playlist manager. The screen's tracks are
 * plain assets, so it builds its list at launch without starting the manager. The second test
 * drives the manager directly with EXPAND and LOAD intents and checks the status it reads back
 * after each one.
 */
package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259607ScreenTest {
    private static final String PREFIX = "com.pelvario.chinesenew.yearsong.";

    @Test
    public void opensFromTheLauncherWithItsPlainListAndPlaysTheTappedTrack() {
        AudioService service = ScreenTestSupport.bindAudioService();
        Audio259607 screen = ScreenTestSupport.openFromLauncher(Audio259607.class);

        // plain asset tracks: the list is built at once, without the manager
        assertNull(ScreenTestSupport.nextStartedService(Audio259607_PlaylistManager.class));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Spring Festival 3", ((TextView) rows.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());

        rows.getChildAt(1).performClick();
        ScreenTestSupport.runAudioService(service);
        assertTrue(service.isPlaying());
        assertEquals("track2.wav", service.getCurrentItem().uri);
    }

    @Test
    public void managerExpandsSavesAndLoadsByIntent() {
        // A playlist built from a key is set as the manager's loaded list before EXPAND runs.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(ScreenTestSupport.app());
        seed.key = "Audio259607/playlist_740839_633959_259607";
        Audio259607_PlaylistManager.setLoadedPlaylist(seed.build());
        // The extras name the four resource arrays (files, titles, descriptions and track types),
        // the JSON file name, and ask for a save once expanding is done.
        Intent expand = new Intent(PREFIX + "Audio259607.PlaylistManager.action.EXPAND", null, ScreenTestSupport.app(), Audio259607_PlaylistManager.class)
                .putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio259607_track_files)
                .putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259607_track_titles)
                .putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259607_track_descriptions)
                .putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259607_track_types)
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio259607_playlist.json")
                .putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // startService only queues the intent; runManager then runs it, so the status is SAVED
        // after that call.
        ScreenTestSupport.app().startService(expand);
        ScreenTestSupport.runManager(Audio259607_PlaylistManager.class);
        assertEquals(PlaylistStatus.SAVED, Audio259607_PlaylistManager.readStatus(ScreenTestSupport.app()));

        // Clearing the loaded list means that what getLoadedPlaylist returns afterwards can only
        // have come from this LOAD.
        Audio259607_PlaylistManager.setLoadedPlaylist(null);
        ScreenTestSupport.app().startService(new Intent(PREFIX + "Audio259607.PlaylistManager.action.LOAD", null, ScreenTestSupport.app(), Audio259607_PlaylistManager.class)
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio259607_playlist.json"));
        ScreenTestSupport.runManager(Audio259607_PlaylistManager.class);
        // A finished LOAD leaves the status at FRESH rather than SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio259607_PlaylistManager.readStatus(ScreenTestSupport.app()));
        Playlist loaded = Audio259607_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, loaded.size());
        // Index 2 is the third entry, so it maps to the third file in the track array.
        assertEquals("track3.wav", loaded.getUri(2));
    }
}
