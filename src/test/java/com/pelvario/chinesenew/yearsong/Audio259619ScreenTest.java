/*
 * Checks that the Audio259619 screen opens from the launcher, expands its list through its manager
 * and plays a tapped track.
 */
package com.pelvario.chinesenew.yearsong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259619ScreenTest {
    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        ScreenTestSupport.opensExpandsAndPlays(Audio259619.class, Audio259619_PlaylistManager.class);
    }
}
