package com.pelvario.chinesenew.yearsong;

import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.bindAudioService;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.openFromLauncher;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.runAudioService;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.runManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259613ScreenTest {
    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        AudioService service = bindAudioService();
        Audio259613 screen = openFromLauncher(Audio259613.class);
        runManager(Audio259613_PlaylistManager.class); // LOAD finds no saved list, so the screen sends EXPAND
        runManager(Audio259613_PlaylistManager.class); // EXPAND expands more.m3u and saves the list
        assertEquals(PlaylistStatus.SAVED, Audio259613_PlaylistManager.readStatus(screen));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Drum beat", ((TextView) rows.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());

        rows.getChildAt(1).performClick();
        runAudioService(service); // first the START the screen bound with (Robolectric records it as a start)
        runAudioService(service); // then the tap's PLAY
        assertTrue(service.isPlaying());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
