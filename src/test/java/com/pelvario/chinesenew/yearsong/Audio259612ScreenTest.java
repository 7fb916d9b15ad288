package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        ScreenTestSupport.opensExpandsAndPlays(Audio259612.class, Audio259612_PlaylistManager.class);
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
