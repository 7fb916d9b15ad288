/*
 * Checks that the Audio259630 screen opens from the launcher, expands its list through its manager
 * and plays a tapped track.
 */
package com.pelvario.chinesenew.yearsong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259630ScreenTest {
    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        ScreenTestSupport.opensExpandsAndPlays(Audio259630.class, Audio259630_PlaylistManager.class);
    }
}
