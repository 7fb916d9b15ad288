/*
 * Checks that the Audio259618 screen opens from the launcher, expands its list through its manager
 * and plays a tapped track.
 */
package com.pelvario.chinesenew.yearsong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259618ScreenTest {
    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        ScreenTestSupport.opensExpandsAndPlays(Audio259618.class, Audio259618_PlaylistManager.class);
    }
}
