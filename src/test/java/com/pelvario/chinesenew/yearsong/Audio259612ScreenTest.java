/*
 * Robolectric tests for the Audio259612 screen: the shared launch, expand and play check, and a
 * check that its track-info listener fills the screen's fields from the tags and the item.
 */
package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259612ScreenTest {
    private AudioService service;

    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        ScreenTestSupport.opensExpandsAndPlays(Audio259612.class, Audio259612_PlaylistManager.class);
    }

    /** The helper fills the year from the tags and the description from the item. */
    @Test
    public void trackInfoHelperFillsYearAndDescription() {
        service = ScreenTestSupport.bindAudioService();
        Audio259612 screen = ScreenTestSupport.openExpanded(Audio259612.class, Audio259612_PlaylistManager.class);
        // The tags carry their own title and year; the item carries the description "Text".
        AudioInfo info = new AudioInfo();
        info.title = "Tag title";
        info.year = "2024";
        AudioItem item = new AudioItem("track1.wav", "Title", "Text", AudioItem.TrackType.ASSET);
        new Audio259612TrackInfoReadyListener(screen, item).onTrackInfo(info);
        // The year comes from the tags ("2024"), while the description comes from the item rather
        // than from the tags.
        assertEquals("2024", screen.trackInfoYear);
        assertEquals("Text", screen.trackInfoDescription);
        assertTrue(screen.showingTrackInfo);
    }
}
