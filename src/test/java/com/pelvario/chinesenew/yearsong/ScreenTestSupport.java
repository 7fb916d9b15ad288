package com.pelvario.chinesenew.yearsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

/** Common steps of the screen tests: open a screen from the launcher, run the services it started. */
final class ScreenTestSupport {
    private ScreenTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the AudioService that a screen's bindService gets (call before opening the screen). */
    static AudioService bindAudioService() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), service.onBind(null));
        return service;
    }

    /** Clicks the screen's entry in the launcher and builds the screen with the intent it started. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, Arrays.asList(Activity000.SCREENS).indexOf(screen), 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("launcher did not open " + screen.getSimpleName() + ": " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    static <T extends Activity> T openFromLauncher(Class<T> screen) {
        return launch(screen).get();
    }

    /** The next recorded start of a service of class cls (other starts are skipped), or null. */
    static Intent nextStartedService(Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the next intent the app sent to the manager, then delivers its broadcasts; null if none. */
    static Intent runManager(Class<? extends IntentService> manager) {
        Intent intent = nextStartedService(manager);
        if (intent != null) {
            Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
            idle();
        }
        return intent;
    }

    /** Hands the next intent the app sent to the AudioService to it, then idles; null if none. */
    static Intent runAudioService(AudioService service) {
        Intent intent = nextStartedService(AudioService.class);
        if (intent != null) {
            service.onStartCommand(intent, 0, 1);
            idle();
        }
        return intent;
    }
}
