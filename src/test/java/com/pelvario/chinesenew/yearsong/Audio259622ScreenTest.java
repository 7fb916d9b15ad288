package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259622ScreenTest {
    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        AudioService service = ScreenTestSupport.bindAudioService();
        Audio259622 screen = ScreenTestSupport.openFromLauncher(Audio259622.class);

        // LOAD finds no saved list, so the screen sends EXPAND, which expands more.m3u and saves it
        ScreenTestSupport.runManager(Audio259622_PlaylistManager.class);
        ScreenTestSupport.runManager(Audio259622_PlaylistManager.class);
        assertEquals(PlaylistStatus.SAVED, Audio259622_PlaylistManager.readStatus(screen));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Drum beat", ((TextView) rows.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());

        rows.getChildAt(1).performClick();
        ScreenTestSupport.runAudioService(service);
        assertTrue(service.isPlaying());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
