/*
 * Robolectric tests for the Audio259616 screen. The second test sets a stream field, opens track
 * info for an asset row from a real context menu, waits for the info task and the main looper, and
 * checks that the field has been emptied.
 */
package com.pelvario.chinesenew.yearsong;

import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.bindAudioService;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259616ScreenTest {
    private AudioService service;

    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        ScreenTestSupport.opensExpandsAndPlays(Audio259616.class, Audio259616_PlaylistManager.class);
    }

    /** Track info of an asset after a live stream's: the stream's listener lines are gone. */
    @Test
    public void assetTrackInfoDropsTheLastStreamsListenerLines() throws Exception {
        service = bindAudioService();
        Audio259616 screen = ScreenTestSupport.openExpanded(Audio259616.class, Audio259616_PlaylistManager.class);
        // A non-empty value stands in for a live stream's earlier track info, so its clearing can
        // be seen.
        screen.trackInfoShoutcast = "Online";
        // Builds the context menu of row 0, the first asset, so that item 0 is the track-info
        // entry.
        ContextMenu menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0)); // track info
        // Blocks until the background info task finishes; idle then delivers its result on the
        // main looper.
        screen.trackInfoTask.get();
        idle();
        assertTrue(screen.showingTrackInfo);
        // An asset's track info resets this field to an empty string.
        assertEquals("", screen.trackInfoShoutcast);
    }
}
