/*
 * Checks that the Audio259622 screen opens from the launcher, expands its list through its manager
 * and plays a tapped track.
 */
package com.pelvario.chinesenew.yearsong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259622ScreenTest {
    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        ScreenTestSupport.opensExpandsAndPlays(Audio259622.class, Audio259622_PlaylistManager.class);
    }
}
