/*
 * Robolectric tests for the Audio259632 screen. The second test opens the context menu of an
 * expanded row, selects track info, waits for the background task and the main looper, and checks
 * the fields and dialogs that the screen's helper listener leaves.
 */
package com.pelvario.chinesenew.yearsong;

import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.bindAudioService;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259632ScreenTest {
    private AudioService service; // the binder holds it only weakly

    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        ScreenTestSupport.opensExpandsAndPlays(Audio259632.class, Audio259632_PlaylistManager.class);
    }

    /** The long-press track info of an asset goes through the screen's helper Audio259632TrackInfoReadyListener. */
    @Test
    public void trackInfoOfAnAssetIsShownThroughItsHelper() throws Exception {
        service = bindAudioService();
        Audio259632 screen = ScreenTestSupport.openExpanded(Audio259632.class, Audio259632_PlaylistManager.class);
        // Row 2 is the "Drum beat" asset, so the resulting title can be checked against it.
        ContextMenu menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0)); // track info
        // Waits for the info task to finish; idle then runs the main-looper work that updates the
        // screen.
        screen.trackInfoTask.get();
        idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Drum beat", screen.trackInfoTitle);
        // Once the info is shown, the dialog with id 3 is gone.
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
