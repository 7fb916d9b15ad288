package com.pelvario.chinesenew.yearsong;

import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Every screen left or rotated at an awkward moment. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLifecycleTest {
    private AudioService audioService; // held here: the screens bind it weakly

    @Test
    public void everyScreenUnbindsWhenItStopsBeforeTheServiceConnects() {
        audioService = ScreenTestSupport.bindAudioService();
        for (Class<?> screenClass : Activity000.SCREENS) {
            Robolectric.buildActivity(screenClass.asSubclass(Activity.class)).create().start().stop();
            assertTrue(screenClass.getSimpleName(), shadowOf(ScreenTestSupport.app()).getBoundServiceConnections().isEmpty());
        }
    }

    @Test
    public void everyScreenRotatedWhileFetchingAnAssetsInfoEndsTheFetchBeforeItsListIsBack() throws Exception {
        audioService = ScreenTestSupport.bindAudioService();
        for (Class<?> screenClass : Activity000.SCREENS) {
            ActivityController<? extends Activity> controller = ScreenTestSupport.launch(screenClass.asSubclass(Activity.class));
            Class<? extends IntentService> manager = ScreenTestSupport.manager(screenClass);
            ScreenTestSupport.runManager(manager);
            ScreenTestSupport.runManager(manager);
            RoboMenuItem trackInfo = new RoboMenuItem(0);
            trackInfo.setGroupId(6);
            controller.get().onContextItemSelected(trackInfo);
            Activity screen = controller.recreate().get();
            // The platform restores the managed progress dialog; Robolectric keeps its dialogs apart, so it is done here.
            screen.showDialog(3);
            // The fetch ends either way (an info dialog or an error), and the progress dialog goes.
            waitFor(() -> shadowOf(screen).getDialogById(3) == null);
            controller.pause().stop().destroy();
        }
    }
}
