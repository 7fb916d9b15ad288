package com.pelvario.chinesenew.yearsong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259624ScreenTest {
    /** Its manager answers under the screen's own prefix, or the list would stay empty. */
    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        ScreenTestSupport.opensExpandsAndPlays(Audio259624.class, Audio259624_PlaylistManager.class);
    }
}
