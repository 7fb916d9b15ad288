package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio259632ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    /** The next intent the app started for a service of class cls. */
    private Intent started(Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    /** Opens the screen from the launcher and runs its manager: LOAD finds nothing, EXPAND expands more.m3u. */
    private Audio259632 open() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));

        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, Arrays.asList(Activity000.SCREENS).indexOf(Audio259632.class), 0);
        Audio259632 screen = Robolectric.buildActivity(Audio259632.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 2; i++) {
            Robolectric.buildIntentService(Audio259632_PlaylistManager.class, started(Audio259632_PlaylistManager.class))
                    .create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        Audio259632 screen = open();
        assertEquals(PlaylistStatus.SAVED, Audio259632_PlaylistManager.readStatus(screen));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Drum beat", ((TextView) rows.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());

        rows.getChildAt(1).performClick();
        service.onStartCommand(started(AudioService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** The long-press track info of an asset goes through the screen's helper Audio259632$17. */
    @Test
    public void trackInfoOfAnAssetIsShownThroughItsHelper() throws Exception {
        Audio259632 screen = open();
        ContextMenu menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0)); // track info
        screen.trackInfoTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Drum beat", screen.trackInfoTitle);
        assertEquals(null, shadowOf(screen).getDialogById(3));
    }
}
