package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259612ScreenTest {
    private AudioService service;

    /** Opens the screen from the launcher and runs its manager: LOAD finds nothing, EXPAND expands more.m3u. */
    private Audio259612 open() {
        service = ScreenTestSupport.bindAudioService();
        Audio259612 screen = ScreenTestSupport.openFromLauncher(Audio259612.class);
        ScreenTestSupport.runManager(Audio259612_PlaylistManager.class);
        ScreenTestSupport.runManager(Audio259612_PlaylistManager.class);
        return screen;
    }

    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        Audio259612 screen = open();
        assertEquals(PlaylistStatus.SAVED, Audio259612_PlaylistManager.getStatus(screen));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Drum beat", ((TextView) rows.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());

        rows.getChildAt(1).performClick();
        ScreenTestSupport.runAudioService(service); // first the START the screen bound with (Robolectric records it as a start)
        ScreenTestSupport.runAudioService(service); // then the tap's PLAY
        assertTrue(service.isPlaying());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** The helper fills the year from the tags and the description from the item. */
    @Test
    public void trackInfoHelperFillsYearAndDescription() {
        Audio259612 screen = open();
        AudioInfo info = new AudioInfo();
        info.title = "Tag title";
        info.year = "2024";
        AudioItem item = new AudioItem("track1.wav", "Title", "Text", AudioItem.TrackType.ASSET);
        new Audio259612$17(screen, item).onTrackInfo(info);
        assertEquals("2024", screen.trackInfoYear);
        assertEquals("Text", screen.trackInfoDescription);
        assertTrue(screen.showingTrackInfo);
    }
}
