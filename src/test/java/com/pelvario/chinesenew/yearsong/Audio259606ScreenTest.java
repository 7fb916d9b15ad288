/*
 * Robolectric tests that drive the Audio259606 screen through its playlist manager, the bound
 * audio service and its menus. Setup binds the service, launches the screen and runs the manager's
 * queued intents one at a time, so each runManager call both runs and returns the next intent the
 * screen sent, in the order it sent them. The tests then check the list rows and tapped playback,
 * the save and reload cycle across a destroy, the transport controls and time labels, and the
 * shuffle and repeat modes written to shared preferences. They also cover the text sent by sharing
 * and the Up navigation back to Activity000.
 */
package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio259606ScreenTest {
    /**
     * Common prefix of every manager action checked here; each assertion appends the action name,
     * such as LOAD, to it.
     */
    private static final String MANAGER = "com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.action.";
    /**
     * Kept in a field so the bound service stays reachable for the whole test and every test can
     * assert on its state.
     */
    private AudioService service;
    private ActivityController<Audio259606> controller;
    private Audio259606 screen;
    private RecyclerView rows;

    /** Opens the screen from the launcher; LOAD finds no saved list, so it sends EXPAND (more.m3u), saved after. */
    @Before
    public void open() {
        service = ScreenTestSupport.bindAudioService();
        controller = ScreenTestSupport.launch(Audio259606.class);
        screen = controller.get();
        // LOAD must come first; the second runManager call only sees EXPAND because the first call
        // has already consumed LOAD.
        assertEquals(MANAGER + "LOAD", ScreenTestSupport.runManager(Audio259606_PlaylistManager.class).getAction());
        assertEquals(MANAGER + "EXPAND", ScreenTestSupport.runManager(Audio259606_PlaylistManager.class).getAction());
        rows = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Reads the current text of a TextView on the screen, for example the track title or the time
     * labels.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a view and then runs the audio service, so the command that the click sends has been
     * handled before the test asserts on service state.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        ScreenTestSupport.runAudioService(service);
    }

    @Test
    public void opensFromTheLauncherExpandsItsListAndPlaysTheTappedTrack() {
        assertEquals(PlaylistStatus.SAVED, Audio259606_PlaylistManager.getStatus(screen));
        // The expanded list has three rows: row 0 holds "Lantern Night 1" and row 2 holds "Drum
        // beat".
        assertEquals(3, rows.getChildCount());
        assertEquals("Lantern Night 1", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Drum beat", ((TextView) rows.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());

        // Tapping row 2 plays the third file, track3.wav, and the title view then shows that row's
        // title.
        rows.getChildAt(2).performClick();
        ScreenTestSupport.runAudioService(service);
        assertTrue(service.isPlaying());
        assertEquals("track3.wav", service.getCurrentItem().uri);
        assertEquals("Drum beat", text(R.id.track_title));
    }

    @Test
    public void aLaterOpenLoadsTheSavedListAndRefreshExpandsAgain() {
        // Pausing, stopping and destroying the screen makes it queue a SAVE for the manager.
        controller.pause().stop().destroy();
        assertEquals(MANAGER + "SAVE", ScreenTestSupport.runManager(Audio259606_PlaylistManager.class).getAction());

        // A second launch finds the saved list, so the manager runs LOAD rather than EXPAND and
        // the same three rows come back.
        screen = ScreenTestSupport.openFromLauncher(Audio259606.class);
        assertEquals(MANAGER + "LOAD", ScreenTestSupport.runManager(Audio259606_PlaylistManager.class).getAction());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        // the loaded list is written back at once (its modes), and nothing is expanded
        assertEquals(MANAGER + "SAVE", ScreenTestSupport.runManager(Audio259606_PlaylistManager.class).getAction());
        // Null means no further manager intent is queued, so no EXPAND follows the LOAD.
        assertNull(ScreenTestSupport.nextStartedService(Audio259606_PlaylistManager.class));

        // Only the refresh menu item starts an EXPAND on this path, and the status returns to
        // SAVED once it has run.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(MANAGER + "EXPAND", ScreenTestSupport.runManager(Audio259606_PlaylistManager.class).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio259606_PlaylistManager.getStatus(screen));
    }

    @Test
    public void theControlsPauseResumeSkipSeekAndStopWithTheTimes() {
        rows.getChildAt(0).performClick();
        ScreenTestSupport.runAudioService(service);
        // After 1.1 s of main-looper time, both the elapsed and the total label read 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:01", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(service.isPaused());
        // While playback is paused, the elapsed-time view reads INVISIBLE after another 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("track1.wav", service.getCurrentItem().uri);

        // Next moves to row 1, "Lantern Night 2", and prev then returns to track1.wav.
        click(R.id.next);
        assertEquals("Lantern Night 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("track1.wav", service.getCurrentItem().uri);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user-driven progress change of 700 on the seek bar becomes a service position of 700
        // once the main looper idles.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        ScreenTestSupport.idle();
        assertEquals(700, service.getPosition());

        shadowOf(screen).clickMenuItem(R.id.stop);
        ScreenTestSupport.runAudioService(service);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() {
        // Both modes are kept in this preferences file under the keys PLAYLIST_MODE and
        // REPEAT_MODE.
        SharedPreferences prefs = screen.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", 0);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // One tap on the repeat indicator, starting from the default, gives ONE_TRACK both in the
        // preferences and in the service.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The menu items overwrite the modes that the indicators set, giving SEQUENTIAL and
        // ALL_TRACKS.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void sharesWhatPlaysAndALongPressedTrackThenUpReturnsToTheLauncher() {
        rows.getChildAt(1).performClick();
        ScreenTestSupport.runAudioService(service);
        // Sharing from the menu uses the playing track, here row 1, with the title prefixed by
        // "Listening to ".
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Lantern Night 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A context share selected with no long-press on this screen sends an ACTION_SEND whose
        // text contains the first row's title.
        screen.onContextItemSelected(new RoboMenu().add(4, 0, 0, "share"));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Lantern Night 1"));

        // Up starts Activity000 and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
