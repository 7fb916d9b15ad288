package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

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

    /** The next recorded start of a service of class cls, or null; other starts stay recorded, in order. */
    static Intent nextStartedService(Class<?> cls) {
        List<Intent> all = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            all.add(intent);
        }
        Intent found = null;
        for (Intent each : all) {
            if (found == null && each.getComponent() != null && cls.getName().equals(each.getComponent().getClassName())) {
                found = each;
            } else {
                app().startService(each);
            }
        }
        return found;
    }

    /** The screen's own playlist manager, AudioNNNNNN_PlaylistManager. */
    static Class<? extends IntentService> manager(Class<?> screen) throws ClassNotFoundException {
        return Class.forName(screen.getName() + "_PlaylistManager").asSubclass(IntentService.class);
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

    /**
     * Hands the intents the app sent to the AudioService (play, pause, ...) to it in order, then idles;
     * the START intent only binds (Robolectric records bindService intents too). Returns the last, or null.
     */
    static Intent runAudioService(AudioService service) {
        Intent last = null;
        Intent intent;
        while ((intent = nextStartedService(AudioService.class)) != null) {
            if (!"com.pelvario.chinesenew.yearsong.audio.action.START".equals(intent.getAction())) {
                service.onStartCommand(intent, 0, 1);
                idle();
                last = intent;
            }
        }
        return last;
    }

    /** Opens the screen from the launcher and runs its manager: LOAD finds no saved list, EXPAND expands more.m3u. */
    static <T extends Activity> T openExpanded(Class<T> screenClass, Class<? extends IntentService> manager) {
        T screen = openFromLauncher(screenClass);
        runManager(manager);
        runManager(manager);
        return screen;
    }

    /**
     * A screen's first open from the launcher: LOAD finds no saved list, so the screen sends EXPAND,
     * which turns more.m3u into its track and saves the list; a tap on the second row then plays it.
     */
    static <T extends Activity> T opensExpandsAndPlays(Class<T> screenClass, Class<? extends IntentService> manager) {
        AudioService service = bindAudioService();
        T screen = openExpanded(screenClass, manager);
        assertTrue(new File(app().getFilesDir(), screenClass.getSimpleName() + "_playlist.json").exists());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Drum beat", ((TextView) rows.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());

        rows.getChildAt(1).performClick();
        runAudioService(service);
        assertTrue(service.isPlaying());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        return screen;
    }

    /** Picks a long-press menu entry: the group is the action, the item id the row. */
    static void select(Activity screen, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The screen's track info dialog (id 2) while it shows, else null. */
    static Dialog infoDialog(Activity screen) {
        Dialog dialog = shadowOf(screen).getDialogById(2);
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
