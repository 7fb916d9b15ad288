package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259610ScreenTest {
    private AudioService service;

    /** Opens the screen from the launcher and runs its manager: LOAD finds nothing, EXPAND expands more.m3u. */
    private Audio259610 open() {
        service = ScreenTestSupport.bindAudioService();
        Audio259610 screen = ScreenTestSupport.openFromLauncher(Audio259610.class);
        ScreenTestSupport.runManager(Audio259610_PlaylistManager.class);
        ScreenTestSupport.runManager(Audio259610_PlaylistManager.class);
        return screen;
    }

    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        Audio259610 screen = open();
        assertEquals(PlaylistStatus.SAVED, Audio259610_PlaylistManager.getStatus(screen));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Drum beat", ((TextView) rows.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());

        rows.getChildAt(1).performClick();
        ScreenTestSupport.runAudioService(service); // first the START the screen bound with (Robolectric records it as a start)
        ScreenTestSupport.runAudioService(service); // then the tap's PLAY
        assertTrue(service.isPlaying());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** The helper that shows track info refreshes the seek bar; it no longer starts an EXPAND. */
    @Test
    public void trackInfoHelperStartsNoExpand() {
        Audio259610 screen = open();
        new Audio259610$17(screen, new AudioItem("track1.wav", "Title", "Text", AudioItem.TrackType.ASSET)).onTrackInfo(new AudioInfo());
        assertTrue(screen.showingTrackInfo);
        assertNull(ScreenTestSupport.nextStartedService(Audio259610_PlaylistManager.class));
    }
}
