/*
 * Robolectric tests for the Audio259635 screen. Besides the shared launch check, they cover two
 * cases. A LOADING status stored in the manager's preferences stops the screen from starting
 * another load. Track info for an asset that does not exist still shows the dialog with id 2 and
 * removes the one with id 3. Each test holds the bound service in a field for its whole run.
 */
package com.pelvario.chinesenew.yearsong;

import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.app;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.bindAudioService;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.idle;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.nextStartedService;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.openFromLauncher;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio259635ScreenTest {
    private AudioService service; // the binder holds it only weakly

    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        ScreenTestSupport.opensExpandsAndPlays(Audio259635.class, Audio259635_PlaylistManager.class);
    }

    /** A load the manager is still running (stored LOADING) is not started a second time. */
    @Test
    public void noSecondLoadWhileTheManagerIsLoading() {
        // Writes the manager's status into its own preferences file before launch, as if a load
        // were still running.
        app().getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        service = bindAudioService();
        openFromLauncher(Audio259635.class);
        // Null means the screen started no manager intent, not even LOAD.
        assertNull(nextStartedService(Audio259635_PlaylistManager.class));
    }

    /** An asset that cannot be opened still shows the info dialog, and the progress dialog goes. */
    @Test
    public void trackInfoOfAMissingAssetRemovesTheProgressDialog() {
        service = bindAudioService();
        Audio259635 screen = ScreenTestSupport.openExpanded(Audio259635.class, Audio259635_PlaylistManager.class);
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        ((AudioListAdapter) rows.getAdapter()).getItem(0).uri = "missing.wav";
        ContextMenu menu = new ContextMenuBuilder(screen);
        rows.getChildAt(0).createContextMenu(menu);
        // No task future is waited on here; idling the main looper is enough for the failure path
        // to finish.
        screen.onContextItemSelected(menu.getItem(0)); // track info
        idle();
        assertTrue(screen.showingTrackInfo);
        // The info dialog is still shown although the file is missing, while the dialog with id 3
        // has been removed.
        assertNotNull(shadowOf(screen).getDialogById(2));
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
