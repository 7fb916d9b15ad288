package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259630ScreenTest {
    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        ScreenTestSupport.opensExpandsAndPlays(Audio259630.class, Audio259630_PlaylistManager.class);
    }

    /** The long-press track info of an asset goes through the screen's helper Audio259630$17. */
    @Test
    public void trackInfoOfAnAssetIsShownThroughItsHelper() throws Exception {
        Audio259630 screen = ScreenTestSupport.opensExpandsAndPlays(Audio259630.class, Audio259630_PlaylistManager.class);
        ContextMenu menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0)); // track info
        screen.trackInfoTask.get();
        ScreenTestSupport.idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Drum beat", screen.trackInfoTitle);
    }
}
