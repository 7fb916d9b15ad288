package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio259621ScreenTest {
    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        AudioService service = ScreenTestSupport.bindAudioService();
        Audio259621 screen = ScreenTestSupport.openFromLauncher(Audio259621.class);

        // LOAD finds no saved list, so the screen sends EXPAND, which expands more.m3u and saves it
        // (the manager's replies reach the screen only with their prefix mended to com.pelvario)
        ScreenTestSupport.runManager(Audio259621_PlaylistManager.class);
        ScreenTestSupport.runManager(Audio259621_PlaylistManager.class);
        assertEquals(PlaylistStatus.SAVED, Audio259621_PlaylistManager.readStatus(screen));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Drum beat", ((TextView) rows.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());

        rows.getChildAt(1).performClick();
        ScreenTestSupport.runAudioService(service);
        assertTrue(service.isPlaying());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoWithNoPendingItemRemovesTheProgressDialog() {
        AudioService service = ScreenTestSupport.bindAudioService(); // kept: the binder holds it weakly
        Audio259621 screen = ScreenTestSupport.openFromLauncher(Audio259621.class);
        screen.showDialog(3);
        ScreenTestSupport.idle();
        // (Robolectric's removeDialog only forgets the managed dialog)
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.error_could_not_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
