package com.pelvario.chinesenew.yearsong;

import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.bindAudioService;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.idle;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.openFromLauncher;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.runAudioService;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.runManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259616ScreenTest {
    private AudioService service;

    /** Opens the screen from the launcher; its manager loads nothing, then expands more.m3u and saves. */
    private Audio259616 open() {
        service = bindAudioService();
        Audio259616 screen = openFromLauncher(Audio259616.class);
        runManager(Audio259616_PlaylistManager.class);
        runManager(Audio259616_PlaylistManager.class);
        return screen;
    }

    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        Audio259616 screen = open();
        assertEquals(PlaylistStatus.SAVED, Audio259616_PlaylistManager.readStatus(screen));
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

    /** Track info of an asset after a live stream's: the stream's listener lines are gone. */
    @Test
    public void assetTrackInfoDropsTheLastStreamsListenerLines() throws Exception {
        Audio259616 screen = open();
        screen.trackInfoShoutcast = "Online";
        ContextMenu menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0)); // track info
        screen.trackInfoTask.get();
        idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("", screen.trackInfoShoutcast);
    }
}
