/*
 * Robolectric tests for the Audio259621 screen: the shared launch check, and the case where the
 * dialog with id 3 (which the test name calls the progress dialog) is shown while no track is
 * waiting for info.
 */
package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio259621ScreenTest {
    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        ScreenTestSupport.opensExpandsAndPlays(Audio259621.class, Audio259621_PlaylistManager.class);
    }

    @Test
    public void trackInfoWithNoPendingItemRemovesTheProgressDialog() {
        AudioService service = ScreenTestSupport.bindAudioService(); // kept: the binder holds it weakly
        Audio259621 screen = ScreenTestSupport.openFromLauncher(Audio259621.class);
        // Shown right after launch, so no track-info request is pending when the dialog is
        // created.
        screen.showDialog(3);
        ScreenTestSupport.idle();
        // (Robolectric's removeDialog only forgets the managed dialog)
        assertNull(shadowOf(screen).getDialogById(3));
        // The user is told that track info could not be read.
        assertEquals(screen.getString(R.string.error_could_not_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
