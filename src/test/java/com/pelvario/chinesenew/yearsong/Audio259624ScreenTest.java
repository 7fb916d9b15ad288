package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio259624ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The next intent the app started for a service of class cls. */
    private Intent started(Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));

        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, Arrays.asList(Activity000.SCREENS).indexOf(Audio259624.class), 0);
        Audio259624 screen = Robolectric.buildActivity(Audio259624.class, shadowOf(launcher).getNextStartedActivity()).setup().get();

        // LOAD finds no saved list, so the screen sends EXPAND, which expands more.m3u and saves it
        // (the manager's replies reach the screen only with their prefix mended to com.pelvario)
        for (int i = 0; i < 2; i++) {
            Robolectric.buildIntentService(Audio259624_PlaylistManager.class, started(Audio259624_PlaylistManager.class))
                    .create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(PlaylistStatus.SAVED, Audio259624_PlaylistManager.getStatus(screen));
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
}
