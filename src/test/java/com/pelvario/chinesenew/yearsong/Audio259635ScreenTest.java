package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
public class Audio259635ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    /** The next intent the app started for a service of class cls, or null. */
    private Intent started(Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    /** Opens the screen from the launcher. */
    private Audio259635 launch() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));

        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, Arrays.asList(Activity000.SCREENS).indexOf(Audio259635.class), 0);
        return Robolectric.buildActivity(Audio259635.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /** Opens the screen and runs its manager: LOAD finds nothing, EXPAND expands more.m3u. */
    private Audio259635 open() {
        Audio259635 screen = launch();
        for (int i = 0; i < 2; i++) {
            Robolectric.buildIntentService(Audio259635_PlaylistManager.class, started(Audio259635_PlaylistManager.class))
                    .create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        Audio259635 screen = open();
        assertEquals(PlaylistStatus.SAVED, Audio259635_PlaylistManager.readStatus(screen));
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

    /** A load the manager is still running (stored LOADING) is not started a second time. */
    @Test
    public void noSecondLoadWhileTheManagerIsLoading() {
        app.getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        launch();
        assertNull(started(Audio259635_PlaylistManager.class));
    }

    /** An asset that cannot be opened still shows the info dialog, and the progress dialog goes. */
    @Test
    public void trackInfoOfAMissingAssetRemovesTheProgressDialog() {
        Audio259635 screen = open();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        ((AudioListAdapter) rows.getAdapter()).getItem(0).uri = "missing.wav";
        ContextMenu menu = new ContextMenuBuilder(screen);
        rows.getChildAt(0).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0)); // track info
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        assertNotNull(shadowOf(screen).getDialogById(2));
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
