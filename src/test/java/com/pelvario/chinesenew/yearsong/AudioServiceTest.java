/*
 * Drives AudioService with the same start-command intents the screens send, under Robolectric, and
 * checks the state it broadcasts and reports. setUp binds one service and gives it a playlist
 * built from screen 259606's asset arrays, leaving track1.wav at index 0 and track2.wav at index
 * 1. Each test sends actions through send, which calls onStartCommand and then drains the main
 * looper. Results are read back from the broadcasts recorded on the application, through sent and
 * lastState. Playback time is simulated by advancing the looper clock past the fixed 1500 ms track
 * length.
 */
package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix of the service's action, extra and broadcast names, e.g. P +
     * "broadcast.STATE_CHANGED".
     */
    private static final String P = "com.pelvario.chinesenew.yearsong.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    /** Binds the service and hands it screen 259606's asset tracks, as the screen does. */
    @Before
    public void setUp() {
        // MediaInfo(1500, 0) gives every data source a 1500 ms duration and no preparation delay,
        // so a track completes 1500 ms of looper time after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The tests use the instance reached through the returned ServiceBinder's service
        // reference, not the created object directly.
        service = (AudioService) ((ServiceBinder) created.onBind(new Intent(P + "audio.action.START"))).service.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio259606_track_files,
                R.array.Audio259606_track_titles, R.array.Audio259606_track_descriptions, R.array.Audio259606_track_types);
        expander.key = "Audio259606/playlist_740839_633959_259606";
        // Removing index 2 leaves two tracks, so the completion test reaches the end after the
        // second one.
        expander.tracks.remove(2); // more.m3u, which the manager expands
        playlist = expander.build();
        service.setPlaylist(playlist);
        // Start at index 0 with auto-play off, so nothing plays until a play action arrives.
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    /**
     * Index is optional: null sends the action without the TRACK_INDEX extra, which the pause,
     * next, previous and stop tests rely on.
     */
    private void send(String action, Integer index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs the work the service posted, so its broadcasts and state are recorded before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the recorded order and matches the full action name, so one broadcast type can be
     * counted or indexed.
     */
    private List<Intent> sent(String broadcast) {
        List<Intent> result = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + broadcast).equals(i.getAction())) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Fails with an index error if no STATE_CHANGED broadcast has been sent yet.
     */
    private String lastState() {
        List<Intent> states = sent("STATE_CHANGED");
        return states.get(states.size() - 1).getStringExtra(P + "extra.STATE");
    }

    @Test
    public void playStartsTheChosenTrackAndTellsTheScreens() {
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertEquals(1, playlist.getCurrentIndex());
        Intent text = sent("NOW_PLAYING_TEXT_CHANGED").get(0);
        assertEquals(playlist.getItem(1).title, text.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // get(1) picks the second STATE_CHANGED broadcast of the run.
        Intent state = sent("STATE_CHANGED").get(1);
        assertTrue(state.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals("track2.wav", ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        assertEquals(1500, service.getDuration());
        // 1000 ms is short of the 1500 ms track length, so the track is still playing while
        // position updates are expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(sent("POSITION_CHANGED").isEmpty());
    }

    @Test
    public void playAfterPauseResumesTheSameTrack() {
        send(service.getPlayAction(), null);
        // After 600 ms of playback the paused position must be above zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        send(service.getPauseAction(), null);
        assertEquals("Paused", lastState());
        int position = service.getPosition();
        assertTrue(position > 0);
        // Playing index 0 again while paused on index 0 resumes: one TRACK_CHANGED in total and an
        // unchanged position show that the track was not restarted.
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(1, sent("TRACK_CHANGED").size());
        assertEquals(position, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), null);
        assertEquals("track2.wav", service.getCurrentItem().uri);
        send(service.getPreviousAction(), null);
        assertEquals("track1.wav", service.getCurrentItem().uri);
        // Three track changes: the initial play, next, and previous.
        assertEquals(3, sent("TRACK_CHANGED").size());
        assertEquals("Playing", lastState());
    }

    @Test
    public void completionMovesOnThenStopsAtTheEnd() {
        send(service.getPlayAction(), 0);
        // 1600 ms passes the 1500 ms end of track 0, so completion moves on to index 1; the next
        // 1600 ms ends index 1, the last track, and playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals("Stopped", lastState());
        assertFalse(service.hasTrack());
    }

    @Test
    public void repeatOneTrackPlaysItAgain() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(1, playlist.getCurrentIndex());
        // Two TRACK_CHANGED broadcasts: the first play of index 1, then its replay after
        // completion.
        assertEquals(2, sent("TRACK_CHANGED").size());
        assertEquals("Playing", lastState());
    }

    @Test
    public void stopEndsPlayback() {
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), null);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void missingAssetSendsErrorAndStops() {
        // Changes the playlist item in place, so the service looks up an asset name that does not
        // exist.
        playlist.getItem(0).uri = "missing.wav";
        send(service.getPlayAction(), 0);
        assertEquals(app.getString(R.string.error_could_not_get_file),
                sent("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
