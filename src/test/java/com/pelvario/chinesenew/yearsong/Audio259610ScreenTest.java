/*
 * Robolectric tests for the Audio259610 screen: the shared launch, expand and play check, and a
 * check on its track-info listener.
 */
package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259610ScreenTest {
    private AudioService service;

    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        ScreenTestSupport.opensExpandsAndPlays(Audio259610.class, Audio259610_PlaylistManager.class);
    }

    /** The helper that shows track info refreshes the seek bar; it no longer starts an EXPAND. */
    @Test
    public void trackInfoHelperStartsNoExpand() {
        service = ScreenTestSupport.bindAudioService();
        Audio259610 screen = ScreenTestSupport.openExpanded(Audio259610.class, Audio259610_PlaylistManager.class);
        // Calls the listener directly with an empty AudioInfo for an asset item, without going
        // through a long-press.
        new Audio259610TrackInfoReadyListener(screen, new AudioItem("track1.wav", "Title", "Text", AudioItem.TrackType.ASSET)).onTrackInfo(new AudioInfo());
        assertTrue(screen.showingTrackInfo);
        // Null here means the listener queued no manager intent at all.
        assertNull(ScreenTestSupport.nextStartedService(Audio259610_PlaylistManager.class));
    }
}
