/*
 * Shows a playlist of audio tracks with playback controls, and drives playback by binding to
 * AudioService and sending it start-service intents for play, pause, stop, next and previous.
 * State flows back through broadcasts: AudioServiceReceiver updates the seek bar, buttons,
 * blinking time and title, and PlaylistManagerReceiver adopts the playlists that
 * Audio259624_PlaylistManager loads or expands. The playlist field is handed to the service, and
 * isPlayingPlaylist compares the two to decide whether a control acts on the service or only on
 * the local list. Binding and receivers are set up in onStart and undone in onStop; shuffle and
 * repeat modes persist in shared preferences.
 */
package com.pelvario.chinesenew.yearsong;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio259624 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean isFirstRun = true;

    /**
     * Static, so one helper is shared by every instance; isParentReachable hands it this activity
     * and the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Starts at -1 as a marker for "not resolved yet"; onCreate replaces it with
     * ColorUtils.getDefaultColor, and the share actions use ColorUtils.getName of this value as
     * the fallback text when a track yields no text.
     */
    int defaultAccent = -1;
    /**
     * The last text passed to setTrackTitle. It is written even when the title view is missing,
     * saved in onSaveInstanceState and restored in onCreate. The Stopped state and the now-playing
     * handler compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and nulled in onDestroy; almost every playback
     * path checks it for null first, so actions taken before the binding completes do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection. When it is null, the download and delete context actions fall back
     * to sending DOWNLOAD or DELETE intents straight to AudioCacheService, and cancel and progress
     * reset are skipped.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop, so a sweep cannot outlive the visible activity.
     */
    private CacheSweepTask cacheSweepTask;
    /**
     * Inflated once for dialog 2 in onCreateDialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields below hold the text that dialog 2 displays. fillTrackInfo writes them,
     * onPrepareDialog reads them, and they are saved and restored with the instance state so the
     * dialog can be rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being loaded behind progress dialog 3. Context menu group 6 sets it
     * before showDialog(3); showTrackInfo, cancellation and load failures clear it. It is saved as
     * a parcelable so the load can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader; cancelling dialog 3 or destroying the activity cancels it, and
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's uri by isNewBadHtml; when they are equal, the info dialog is
     * shown from TrackInfo2.empty() without starting an AudioLoader. It is saved and restored
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * A pending ringtone request is split over two fields: this one holds the request code (1
     * ringtone, 2 notification, 3 alarm, the same numbers as the context menu groups) and the next
     * one holds the track position. Both are -1 when nothing is pending, and they are always set
     * and reset together.
     */
    private int pendingRequestCode1 = -1;
    private int pendingRequestCode2 = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarColors. Play, pause, prev, next, title and time
     * text use primaryColor; the shuffle and repeat indicators use primaryColor when their mode is
     * on and accentColor when it is off.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * onStart binds only when neither flag is set, so a second onStart does not bind twice. onStop
     * unbinds when either flag is set and clears both. playTrackAt also sets serviceBinding when
     * it has to bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True when the track resources must be expanded by the playlist manager
     * (Playlist.isExpandable). It selects between loading through Audio259624_PlaylistManager and
     * building the playlist directly from resources, and it gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by onServiceConnected and refreshList, which play track 0 and clear it; onCreate
     * resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether the
     * matching actions run; shareMenuEnabled decides whether the toolbar share item is kept or
     * removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by the blinker on each tick so the current time alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    protected LinearLayoutManager layoutManager;
    /**
     * Created while the activity is constructed, so it is bound to that thread's looper; posted
     * dialog changes and toasts run there.
     */
    private final Handler handler = new Handler();
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose service reference is dereferenced with get() to
            // reach the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when we connect gets the blinking time display at
            // once, the same as the Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist srvPlaylist = audioService.getPlaylist();
                // With no playlist in the service, ours is handed over without autoplay. With the
                // same playlist, the service's instance is adopted so the list shows its current
                // index and playback state. A different playlist is left alone, because another
                // screen is playing it.
                if (srvPlaylist == null || srvPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(srvPlaylist)) {
                    playlist = srvPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (audioAdapter != null) audioAdapter.setPlaylist(srvPlaylist);
                }
                // Playing here, once the service exists, covers an autoplay request made before
                // the binding finished.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons come from the stored preferences, so they are correct even when the service
            // holds another playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Loading the cache file right after connecting gives the sweep and the list the
            // stored download states for this screen's tracks.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.loadCache("Audio259624_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping pendingLoad here ties it to the lifetime of the cache binding.
            pendingLoad = null;
        }
    };

    /**
     * Each tick toggles the current-time view, giving a blinking display while paused. Preparing,
     * Playing and Stopped stop the blinker and force the view visible, so the time never stays
     * hidden after playback resumes or ends.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet; onCreateOptionsMenu
     * replays the request once the item is created. It is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is shown; it decides whether onPrepareDialog fills the dialog and
     * whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    private CacheLoader pendingLoad;
    /**
     * Copies the service position into the seek bar and time text, then reposts itself 1000 ms
     * later while the service is playing, so the display ticks once a second and stops by itself
     * on pause or stop. updateSeekBar starts the loop. A position of -1 means unknown and shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * The seek bar and title view are looked up lazily; onStop nulls both so the next use finds
     * them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR actions of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives Audio259624_PlaylistManager results. LOADED and EXPANDED adopt the manager's
     * current playlist, NOT_LOADED falls back to expansion from resources, and an ERROR carrying
     * ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced below, so it compares the
                // service with the old playlist: true when the service has no playlist or holds
                // the same one. With no service it is false and the service update further down is
                // skipped.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Stored modes are copied onto the loaded playlist so a reload never resets the
                // user's shuffle and repeat choice.
                Playlist.RepeatMode loadRepeat = getRepeatMode();
                Playlist.ShuffleMode loadShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio259624_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadRepeat;
                    playlist.shuffleMode = loadShuffle;
                    // syncServicePlaylist carries the service's current track over before the list
                    // is rebuilt and the icons refreshed.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED path saves; expansions are already saved by the manager
                    // because expandPlaylist sets SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, the time display blinks again
                    // after the reload.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the track resources; the result
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode loadRepeat = getRepeatMode();
                Playlist.ShuffleMode loadShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio259624_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadRepeat;
                    playlist.shuffleMode = loadShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner started by
                // expandPlaylist always stops on this broadcast.
                hideRefreshAction();
            } else if ("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The STATUS extra must name a PlaylistStatus constant; an unknown name makes
                    // valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the service's state, position, track, now-playing text and error
     * broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so the
            // controls never show the state of another screen's playback.
            if (!isPlayingPlaylist()) return;
            if ("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.STATE");
                intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // A new track is loading: take its title from the service, show the pause
                    // button and reset progress and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before the reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked when playback stops, except when it already shows
                        // the no_track text, which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) ra.notifyDataSetChanged();
            } else if ("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The new position, with 0 when the extra is missing, drives both the bar and
                    // the time text.
                    int position = intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no_track text. A real title is blanked
                // when the service is stopped and the current status is not no_track, matching the
                // Stopped handling above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.pelvario.chinesenew.yearsong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE");
                // Errors are shown in the title line; a broadcast without a message leaves the
                // title unchanged.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist and brings the cache service's item states in line with the files on
     * storage and with what the audio service is currently playing.
     */
    final class CacheSweepTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads playlist, cacheService and
         * audioService through it.
         */
        Audio259624 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both policies are read once per sweep and applied to every track.
                boolean storageReady = CachePolicy.isCachingAllowed();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another playlist is active, an empty item stands in for the current one
                    // so that no track of this playlist is treated as current and no null reaches
                    // isSameTrack.
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The cancellation check in the loop condition lets onStop end a long sweep
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if (activity.cacheService.contains(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // A track marked downloaded loses the mark when caching is not
                                // allowed or its cached file is gone. Example: file deleted from
                                // storage, so setDownloaded(path, false) runs and changed becomes
                                // true.
                                if (cacheItem.downloaded && !(storageReady && activity.cachedFileExists(path))) {
                                    activity.cacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued tracks start downloading, except
                                // live streams and tracks that are not downloadable.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.cacheService.startDownload(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Each branch sets changed
                            // so the list redraws; a stopped service leaves the mark as is.
                            if (isActivePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded marks are checked, since
                    // no track can be current.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            if (activity.cacheService.contains(path) && activity.cacheService.getItem(path).downloaded
                                    && !(storageReady && activity.cachedFileExists(path))) {
                                activity.cacheService.setDownloaded(path, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The Boolean reaches onPostExecute, which redraws the list only when something
            // changed.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled sweep never touches the list, even if it had already changed states.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
                if (ra != null) ra.notifyDataSetChanged();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any value other than the
     * three handled types throws IllegalArgumentException. Every caller here passes one of the
     * three constants.
     */
    private String getTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return name;
    }

    /**
     * Exactly one of the two buttons is visible. Pause is shown only when playback is active and
     * the service holds this playlist; for example, while the service plays another screen's
     * playlist the play button is shown even when called with true.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isMyTrack = playing && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isMyTrack) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isMyTrack) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * @return The activity title used in analytics reports.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio259624_activity_title);
    }

    /**
     * @return The activity type used in analytics reports.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return The names of the parent classes of this activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes a pending ringtone request once the user has returned from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. If the permission was granted there and a ringtone request is pending, the flow
        // continues with the storage permission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode1 != -1 && pendingRequestCode2 != -1)
                    requestStoragePermission(pendingRequestCode1, pendingRequestCode2);
            } else {
                pendingRequestCode1 = -1;
                pendingRequestCode2 = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this activity's playlist to the service and asks for the
                    // playlist's current index, or 0 when there is no playlist, with player type
                    // 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svcIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous goes to the service; otherwise
                // only the local current index moves and the list redraws, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null) ra.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        // Same split as previous: the service advances when it owns this playlist,
                        // otherwise the local playlist advances with a MANUAL reason.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null) ra.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id ==R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode stores the choice and
                // shows the toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id ==R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the track context menu. The group id selects the action, the item id is the
     * position of the track in the playlist.
     *
     * @param item The context menu item that was selected.
     * @return {@code true} if the item was handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id is the track position, as set in
        // onCreateItemContextMenu. Groups 1 to 3 double as permission request codes and must match the
        // cases in onRequestPermissionsResult and requestStoragePermission.
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // For the ringtone, notification and alarm groups, a granted write-settings
                // permission goes straight to the storage permission step; otherwise the user is
                // first sent to the system settings and onActivityResult resumes the flow. The
                // entry counts as handled even when the feature is disabled.
                case 1:
                    handled = true;
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    handled = true;
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    handled = true;
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Share builds its text from the selected track; an empty result falls back to the
                // listening_to text with the accent color's name. A missing playlist or item shows
                // a toast and nothing is shared.
                case 4:
                    handled = true;
                    if (shareEnabled) {
                        String shareText = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null) {
                                shareText = buildNowPlayingText(selected);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, ColorUtils.getName(this, defaultAccent));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
                // Track info only records the item and opens progress dialog 3; onPrepareDialog
                // for that dialog starts the actual loading.
                case 6:
                    handled = true;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            selected.type.isLive();
                            pendingTrackItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                // Download with autoplay: a bound cache service is called directly, otherwise a
                // DOWNLOAD intent carrying the uri and AUTOPLAY true starts AudioCacheService.
                // Live streams and non-downloadable tracks are skipped.
                case 11:
                    handled = true;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(selected.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 but without autoplay.
                case 12:
                    handled = true;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(selected.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service; without one the entry is
                // consumed and nothing happens.
                case 13:
                    handled = true;
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) cacheService.cancelDownload(selected.uri);
                    }
                    break;
                // Groups 14 and 15 both play the selected track.
                case 14:
                    handled = true;
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    handled = true;
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and the selected
                // position is its current track; other rows are ignored.
                case 16:
                    handled = true;
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                case 17:
                    handled = true;
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                // Restart: for the active track the service seeks to 0 and the cached progress is
                // reset; for any other track only the cached progress is reset, which needs a
                // bound cache service. The list redraws when either happened.
                case 18:
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position));
                        if (isActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter ra = recyclerView.getAdapter();
                            if (ra != null) ra.notifyDataSetChanged();
                        }
                    }
                    break;
                // Delete the cached file, either through the bound cache service or by sending a
                // DELETE intent with the uri.
                case 19:
                    handled = true;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selected.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", selected.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly, bypassing the handled
                    // flag.
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio259624_activity_title);
        // The music controls are inflated into the stub; the stub is hidden if inflation yields
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id set in their own layout.
            stub.setInflatedId(View.NO_ID);
            View stubInflate = stub.inflate();
            if (stubInflate == null) stub.setVisibility(View.GONE);
        }
        // Every control button reports to onClick, which switches on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);
        // The recycler view must exist in audio_main; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultAccent == -1) defaultAccent = ColorUtils.getDefaultColor(this);
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when dialog 2 was open or dialog 3 was loading at the time of saving.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once so the controls do not flash empty until the
            // service reports.
            if (statusText != null) setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingAutoPlay = false;
        // When the manager is not already busy, an expandable playlist is loaded through it, with
        // 86400000 ms (one day) as MAX_AGE_MILLISECS normally and 0 when track info was showing or
        // loading; the result arrives as a LOADED or NOT_LOADED broadcast.
        if (!Audio259624_PlaylistManager.isLoadingOrExpanding(Audio259624.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio259624_track_types, R.array.Audio259624_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean forceExpand = !showingTrackInfo && !restoringTrackInfo;
                startPlaylistLoad(forceExpand ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four track resource
                // arrays, with the stored modes, and shown at once without involving the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio259624/playlist_740839_633959_259624";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio259624_track_files, R.array.Audio259624_track_titles, R.array.Audio259624_track_descriptions, R.array.Audio259624_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is still busy from an earlier instance, so this one only recomputes the
            // flags on a fresh start (a restore has them from the bundle) and waits for its
            // broadcast, showing the spinner while it expands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio259624_track_types, R.array.Audio259624_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio259624_PlaylistManager.isExpanding(Audio259624.this)) showRefreshAction();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Theme colors are applied now; onToolbarSwatchReady re-tints the controls once a swatch
        // is known.
        applyToolbarColors(-1);
    }

    /**
     * Creates the track info dialog (id 2) and the progress dialog shown while track info is
     * loaded (id 3).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater dfactory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = dfactory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so a closed dialog is not reopened
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the loader, forgets the item and
                        // removes dialog 3 so its next showing is created fresh; with no task
                        // running, the cancel changes nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed; a spinner request made before the menu
        // existed is replayed here through progressStartPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader is cancelled so a late result cannot post dialog work to a destroyed
        // activity; the service was already unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null) blinker.stop();
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isConsumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isConsumed = true;
                break;
            // The shuffle entries report false so the superclass also sees the selection, after
            // the mode has been changed.
            case R.id.shuffle_mode_off:
                isConsumed = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                isConsumed = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries count as consumed only when a playlist exists, although the
                // mode is changed only in that case as well.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isConsumed = true;
                } else {
                    isConsumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isConsumed = true;
                } else {
                    isConsumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isConsumed = true;
                } else {
                    isConsumed = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                isConsumed = true;
                break;
            case R.id.share:
                String shareText = "";
                // The service's now-playing text is preferred when it has a track, ignoring the
                // no_track placeholder, and remote items add their uri. Without a service track
                // the local current item is used, and with nothing at all the accent-color
                // fallback text.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, text);
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(ai);
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ColorUtils.getName(this, defaultAccent));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                isConsumed = true;
                break;
            default:
                isConsumed = false;
                break;
        }
        return isConsumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first visible row, the playback state and the current index so refreshList
        // can restore the scroll position later.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog (id 2) or starts loading the track info for the selected
     * item (id 3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider line and text only when its value is non-empty and hides all three
            // otherwise; an empty title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out the
                        // description; scrolling earlier would have no content height to move
                        // into.
                        if (scrollView != null) scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live items load stream info with AudioLoader unless their uri equals
                // lastBadHtml, in which case the dialog opens at once with empty info.
                if (item.type.isLive()) {
                    final String path = item.uri;
                    if (this.isNewBadHtml(path)) {
                        pendingTrackItem = item;
                        AudioLoader task = new AudioLoader(new Audio259624LoadCallbackImpl(this, item));
                        trackInfoTask = task;
                        String[] params = new String[1];
                        params[0] = path;
                        task.execute(params);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Audio259624TrackInfoReadyListener listener = new Audio259624TrackInfoReadyListener(this, item);
                    // Bundled assets are opened as file descriptors for AssetTrackInfoTask; other
                    // items go to FileInfoTask by uri. Both report to the same listener.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed: folder "music" and uri
                            // "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) path = folder + "/" + path;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            AssetFileDescriptor[] params = new AssetFileDescriptor[1];
                            params[0] = afd;
                            task.execute(params);
                        } catch (IOException ioe) {
                            // The failure is reported through handler, so the dialog is removed
                            // after the current preparation call has returned rather than from
                            // inside it.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio259624.this, getString(R.string.unable_to_get_track_info, item.title), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        String[] params = new String[1];
                        params[0] = item.uri;
                        task.execute(params);
                    }
                }
            } else {
                // With no pending item there is nothing to load, so the progress dialog is closed
                // and an error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Context ctx = Audio259624.this;
                            if (ctx != null) Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat menu entries that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                Playlist.ShuffleMode sm = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) id = R.id.shuffle_mode_off;
                item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Unknown repeat modes check the off entry, matching how updateRepeatIcon treats
                // them.
                switch (rm) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 match the context menu groups. On a grant the ringtone service
        // starts for the position kept in pendingRequestCode2; a denial does nothing. Both pending
        // fields are cleared afterwards for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRequestCode2, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRequestCode2, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRequestCode2, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode1 = -1;
        pendingRequestCode2 = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart: an EXPANDED status expands again, a SAVED
        // status loads the saved file with a one-day age, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio259624_PlaylistManager.getStatus(Audio259624.this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while loading, so a restore without it leaves dialog 3 with
        // nothing to load.
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is visible; otherwise the last stored
        // value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        preferredPlayerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if
        // it is not running, and onServiceConnected completes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pelvario.chinesenew.yearsong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if it does not exist yet, matching onStop, which
        // unregisters and nulls all three.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) this.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) this.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) this.registerReceiver(playlistReceiver, filter);
        }
        // Refreshes the controls from whatever service state is already known.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is saving or expanding
        // already.
        if (playlistExpandable && !Audio259624_PlaylistManager.isSavingOrExpanding(Audio259624.this))
            savePlaylist();
        if (cacheSweepTask != null) {
            cacheSweepTask.cancel(true);
            cacheSweepTask = null;
        }
        // Unbinding also covers a binding still in progress.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and the spinner collapsed so nothing refers to stale menu or
        // view state while stopped.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Colors the music controls from the toolbar swatch.
     *
     * @param swatchColor The swatch color, or -1 if there is none.
     * @param swatchFontColor The font color matching the swatch, or -1 to use the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchFontColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            // The controls bar takes the swatch color as background; with no swatch it keeps its
            // own.
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(swatchFontColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void startRingtoneService(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage, an existing playlist, a valid position
        // and a non-live track. The ringtone type is also refused when isNotPhone returns false,
        // which happens only when the device reports PHONE_TYPE_NONE. Each refusal shows a toast
        // naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isNotPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type and does the work in the background.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void applyToolbarColors(int swatchFontColor) {
        // Primary color comes from the swatch font color, or from the toolbar theme style when
        // none was given; if the theme attribute is missing too, the previous primary color stays.
        if (swatchFontColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchFontColor;
        }
        // The accent starts equal to the primary color and becomes the theme's secondary color
        // only when a toolbar theme exists.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) text.setTextColor(primaryColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) text.setTextColor(primaryColor);
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.next);
        if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) text.setTextColor(primaryColor);
    }

    private boolean isNotPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when there is no TelephonyManager or the phone type is anything other than
        // PHONE_TYPE_NONE.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
        // returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist is shuffled on every switch to SHUFFLE. The service's playlist also
        // takes the mode, and is shuffled only when it does not have the same tracks as the local
        // one, or when there is no local playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist audioPlaylist = null;
        if (audioService != null) audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !audioPlaylist.hasSameTracks(playlist) : true)) audioPlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        // The mode is stored under PLAYLIST_MODE with commit, which writes synchronously, so
        // getShuffleMode reads it back at once.
        SharedPreferences prefs = this.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and uses the primary tint; every other mode
            // resets the drawable and uses the accent tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the
            // primary tint, OFF and unknown modes the accent tint.
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the local playlist and the REPEAT_MODE preference, in that
        // order, so all three agree.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" with only the parts present, then appends the uri
        // for remote items. Example: title "Song", album "A", no artist, year "Y" gives "Song (A,
        // Y)". Without a title the uri is used alone. A non-empty result is wrapped in the
        // listening_to text; an empty one is returned as "".
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) nowPlaying += ", " + artist;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                nowPlaying = item.uri;
                if (nowPlaying == null || nowPlaying.length() <= 0)
                    nowPlaying = "";
                else
                    nowPlaying = item.uri;
            }
        }
        nowPlaying = nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Fills the track info fields from the item and, for live streams, from the server status.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 result) {
        // A result identical to TrackInfo2.empty() counts as no server data. The title then stays
        // plain and the stream block is empty.
        if (result != null && result != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title from the server is placed below the item title after a blank
            // line.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stream block lists online or offline (status not 0 means online), current and
            // unique listeners, peak, maximum and bitrate, each on its own line using the system
            // line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank here, so their dialog sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when track info has been loaded; replaces the progress dialog with the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        // Both fields are cleared immediately; the dialog work is posted to handler so it runs on
        // the activity's thread, in order: remove dialog 3, fill the fields, reset the scroll, set
        // the flag, show dialog 2.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String path) {
        // A null path counts as not new; otherwise any path other than lastBadHtml is new.
        return path != null && !path.equals(lastBadHtml);
    }

    boolean cachedFileExists(String path) {
        // False without a bound cache service or for an empty path; otherwise checks whether the
        // file at the cache service's path for this uri exists. CacheSweepTask uses it to clear
        // stale downloaded marks.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument; the
        // cancel listener covers back and outside touches.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid mode changes replace the shown message instead of
            // queueing several toasts.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the track that is currently
     * playing selected when the service was already playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.verifyState();
                // When the service's playlist differs from the current one but is the same
                // playlist as the new one, the current track is carried over: the service
                // playlist's index is kept if its item matches what the service is playing,
                // otherwise the playing item is looked up in the new playlist, first by item and
                // then by uri. Example: service on index 3, track found at 5, so the new
                // playlist's index becomes 5.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist keeps it; the new playlist is not
                    // handed over.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) return;
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new playlist takes the service's playback state so rows show the right
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    void refreshList() {
        if (recyclerView != null) {
            // The adapter is created on the first call and later only given the new playlist;
            // afterwards the list scrolls to the position saved by saveListPosition, or 0.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio259624));
            else {
                AudioListAdapter ra = (AudioListAdapter) recyclerView.getAdapter();
                if (ra != null) ra.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }
            // A pending autoplay starts track 0 only when the service is stopped, or paused on a
            // different playlist; it is cleared either way once a service exists.
            if (pendingAutoPlay && (playlist != null) && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(0);
                pendingAutoPlay = false;
            }
        }
    }

    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.action.SAVE", null, Audio259624.this, Audio259624_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259624_playlist.json");
        // The intent carries only the file name; the manager takes the playlist from its static
        // current playlist, so that must be set before the service starts.
        Audio259624_PlaylistManager.setCurrentPlaylist(playlist);
        Audio259624.this.startService(savePlaylistIntent);
    }

    private void playTrackAt(int index) {
        // The local index moves even when nothing can be played; without an adapter item or a
        // service no intent is sent.
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioListAdapter ra = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (ra != null) ? (AudioItem) ra.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", index);
            this.startService(svcIntent);
            // Nulling the title view makes updateSeekBar reload the title from the service.
            trackTitleView = null;
            // Without a binding, the play intent also binds, so onServiceConnected refreshes the
            // controls; with one, they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svcIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is completely visible, is stored as 0.
            if (firstPosition == RecyclerView.NO_POSITION) firstPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved state keeps the
        // latest title.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio259624_PlaylistManager.class);
        // The manager gets an empty playlist carrying the key, source, modes and owner; the intent
        // adds the four track resource ids, the file name and a request to save after expanding.
        // The result arrives as PLAYLIST_EXPANDED and the spinner runs until then.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio259624/playlist_740839_633959_259624";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio259624_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259624_track_files);
        expandPlaylistIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259624_track_titles);
        expandPlaylistIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259624_track_descriptions);
        expandPlaylistIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259624_track_types);
        expandPlaylistIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259624_playlist.json");
        expandPlaylistIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandPlaylistIntent);
        showRefreshAction();
    }

    private void startPlaylistLoad(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is passed
        // through as MAX_AGE_MILLISECS.
        Intent loadPlaylistIntent = new Intent("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.action.LOAD", null, this, Audio259624_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259624_playlist.json");
        loadPlaylistIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void requestStoragePermission(int requestCode, int selectedIndex) {
        // The request code is the context menu group (1 to 3) and is reused as the permission
        // request code, so onRequestPermissionsResult maps it back to a sound type. Without the
        // storage permission, a rationale dialog is shown first when the platform asks for one;
        // with it, the sound is set at once and the pending fields cleared.
        pendingRequestCode1 = requestCode;
        pendingRequestCode2 = selectedIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode1 = -1;
                                        pendingRequestCode2 = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio259624.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode1);
                                        break;
                                    default:
                                        pendingRequestCode1 = -1;
                                        pendingRequestCode2 = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode1 = -1;
                                pendingRequestCode2 = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startRingtoneService(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode1 = -1;
            pendingRequestCode2 = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int selectedIndex) {
        // OK opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50,
        // and onActivityResult continues the flow; Cancel, other buttons and dismissal clear the
        // pending request.
        pendingRequestCode1 = requestCode;
        pendingRequestCode2 = selectedIndex;
        Audio259624.this.showConfirmDialog(Audio259624.this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode1 = -1;
                            pendingRequestCode2 = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.pelvario.chinesenew.yearsong"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode1 = -1;
                            pendingRequestCode2 = -1;
                            break;
                    }
                }
            },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode1 = -1;
                        pendingRequestCode2 = -1;
                    }
                });
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name defaults to SEQUENTIAL when absent, and an unknown stored name makes
        // valueOf throw; the playlist and service fallbacks apply only when no preferences object
        // is returned.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same scheme as getShuffleMode, with OFF as the stored default and final fallback.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows the progress spinner; if the menu does
        // not exist yet, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else progressStartPending = true;
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressStartPending = false;
    }

    private boolean isPlayingPlaylist() {
        // False when either side is missing; otherwise true only when the service holds this
        // activity's playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    void updateSeekBar() {
        // The seek bar is looked up on every call. It is enabled only while the service holds this
        // playlist; its maximum is the duration, a position of -1 shows 0 and "0:00", and a
        // duration of -1 shows "0:00".
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // While playing, this starts the once-a-second progressUpdater loop.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the time text follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) audioService.seekTo(seekPosition);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Plays the track at the clicked position.
     * @param position The position clicked.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position plays that track.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Fills the context menu of a track. The group id of each entry is the action and the item id
     * is the position of the track.
     * @param menu The menu to fill.
     * @param position The position of the selected item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position. Track info needs an actual item, and the
        // ringtone entry also needs isNotPhone. The group ids must match the cases in
        // onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isNotPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
}
