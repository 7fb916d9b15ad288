/*
 * Runs one MediaPlayer over the current playlist: onStartCommand turns the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions into calls of play, stop and the playlist's previous and advance. play
 * releases any old player, builds a new one for the chosen index and prepares it asynchronously.
 * onPrepared starts it, onCompletion moves to the next index, and onError or a bad data source
 * stops with an ERROR broadcast. The state field is changed only through setState, which copies
 * the state into the playlist, broadcasts it and, while Playing, starts a once-a-second position
 * broadcast.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist it is given with a MediaPlayer, driven by the play / pause / stop / previous /
 * next intents, and reports state, position and title changes as broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the gap between prepareAsync and onPrepared, when the player exists but may
     * not yet report position or duration.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Root of every action, broadcast and extra name the service uses, so senders and receivers
     * must match this exact prefix.
     */
    private static final String PREFIX = "com.pelvario.chinesenew.yearsong.";

    /** Index played when a play intent carries no TRACK_INDEX. */
    public int startIndex;

    private Playlist playlist;
    private boolean autoPlay;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Taken from the last PLAY intent that carried it and echoed in each STATE_CHANGED broadcast.
     */
    private int playerType;
    private final Handler handler = new Handler();

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends on its own: a run in any state but Playing neither broadcasts nor
            // reposts.
            if (state == PlaybackState.Playing) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
                sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action below and falls through to the return.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            // Falls back to startIndex; an index outside the playlist makes play stop instead.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", startIndex);
            // A paused track asked for again resumes where it stopped.
            if (state == PlaybackState.Paused && playlist != null
                    && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                // Set even on resume, so the playlist's current row follows the asked index.
                playlist.setCurrentIndex(index);
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Only a playing track pauses; in Preparing or Stopped the intent is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // A missing or empty playlist ignores PREVIOUS and NEXT; otherwise the playlist moves
            // its own index, wrapping at either end, and play loads whatever it lands on.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With autoPlay set, handing over a non-empty playlist starts startIndex at once;
        // otherwise the playlist waits for a PLAY intent.
        if (autoPlay && playlist != null && playlist.size() > 0) {
            play(startIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getPosition() {
        // -1 outside Playing and Paused, which includes Preparing, when the player may not be
        // ready to report a position.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLive();
    }

    public boolean hasTrack() {
        // True in Preparing, Playing and Paused once an item is set.
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /** Title of the current track, its uri when untitled, "" with no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            player.seekTo(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Loads track index of the playlist and starts it once prepared; stops on an invalid index. */
    private void play(int index) {
        // Released first, so the callbacks and the position loop of the old player cannot act on
        // the new track.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // An index outside the playlist, such as -1 after the last track, ends playback through
        // stop.
        if (item == null) {
            stop();
            return;
        }

        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are read from the playlist's folder: folder "songs" and uri "a.mp3" open
                // "songs/a.mp3". The descriptor is closed once the player has taken its offset and
                // length.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // An IOException from opening the asset or setting the source stops playback and
            // broadcasts ERROR instead of preparing.
            e.printStackTrace();
            fail();
            return;
        }

        // Sent before preparing, so listeners learn the new track and its title before the
        // Preparing state arrives.
        sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text);
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        // Skipped when already Stopped, so repeated stops send no duplicate STATE_CHANGED
        // broadcast.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Cleared after setState, so the Stopped broadcast still carries the item that was
        // playing.
        currentItem = null;
    }

    private void releasePlayer() {
        // Removing the position loop here keeps it from reading a released player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_could_not_get_file));
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The list adapter reads this copy to decide which row is bold.
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
        if (newState == PlaybackState.Playing) {
            // Removed before posting, so repeated Playing states, such as a resume, never run two
            // position loops at once.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        // Receivers' intent filters must list CATEGORY_DEFAULT, since every category of an intent
        // has to appear in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // start comes before setState, so the first position broadcast, posted by setState, reads
        // a running player.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the repeat mode; past the end without ALL_TRACKS it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        // Under ONE_TRACK, advance leaves the index unchanged, so the same track is reloaded; with
        // no playlist, play(-1) simply stops.
        play(playlist != null ? playlist.getCurrentIndex() : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // after it.
        return true;
    }
}
