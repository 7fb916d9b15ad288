package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the application runs, the launcher lists the screens, a tap opens one. Prints the list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherListsTheScreensAndOpensTheTappedOne() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertNotNull(AndromoApplication.getAppContext());

        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Activity000.SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("Launcher: " + list.getAdapter().getItem(i));
        }
        assertEquals(launcher.getString(R.string.Audio259606_activity_title), list.getAdapter().getItem(0).toString());

        // the ad stand-in never shows an ad, so the interstitial helper runs the pending action at once
        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Activity000.SCREENS[1].getName(), started.getComponent().getClassName());
    }
}
