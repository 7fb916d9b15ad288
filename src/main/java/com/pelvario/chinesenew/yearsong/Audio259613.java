/*
 * Shows one audio playlist with playback controls and drives a bound AudioService that does the
 * playing. onCreate either builds the playlist from the Audio259613 resource arrays or asks
 * Audio259613_PlaylistManager to load or expand it. The manager's broadcasts hand the result back
 * through its static current-playlist slot. onStart binds the service and registers three
 * receivers, and onStop undoes both; service broadcasts reach the controls only while the service
 * is playing this same playlist. Shuffle and repeat modes persist in a shared preferences file,
 * and ringtone-type choices from the row menu pass a write-settings step and a storage-permission
 * step, held in two pending fields.
 */
package com.pelvario.chinesenew.yearsong;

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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Acts as the click target for the control buttons and as the item-click and context-menu listener
 * for the AudioListAdapter rows, so list taps and long presses land in onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio259613 extends AndromoActivity implements
    View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener
{
    //**********************************************************************************************
    // Private constants

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the managed showDialog/removeDialog API: onPrepareDialog for the wait dialog
     * starts the lookup task, and showTrackInfo swaps the wait dialog for the info dialog once
     * results arrive.
     */
    private static final int DIALOG_TRACK_WAIT = 3;

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes; it is separate
     * from the activity-private getPreferences file where savePlaybackState writes LIST_INDEX,
     * CURRENT_TRACK and PLAYER_STATE.
     */
    private static final String PLAYER_PREFS      = "com.pelvario.chinesenew.yearsong.AudioActivity";
    /**
     * Key under which setPlaylistMode stores the ShuffleMode name and getShuffleMode reads it back
     * through ShuffleMode.valueOf, so the stored text must stay an exact enum constant name.
     */
    private static final String PLAYLIST_MODE     = "PLAYLIST_MODE";
    /**
     * Key for the RepeatMode name, written by setRepeatMode and parsed with RepeatMode.valueOf in
     * getRepeatMode; renaming an enum constant makes an older stored value fail to parse.
     */
    private static final String REPEAT_MODE       = "REPEAT_MODE";
    /**
     * Adapter position of the first fully visible row, saved by savePlaybackState and scrolled
     * back to by refreshPlaylistAdapter.
     */
    private static final String LIST_INDEX        = "listIndex";
    private static final String CURRENT_TRACK     = "currentTrack";
    private static final String PLAYER_STATE      = "playerState";
    /**
     * Assigned to expander.key both when onCreate builds the playlist directly and when
     * expandPlaylist hands a skeleton to the manager, so both paths label the playlist the same
     * way.
     */
    private static final String PLAYLIST_KEY      = "Audio259613/playlist_740839_633959_259613";
    /**
     * File name given to the playlist manager for LOAD, SAVE and EXPAND requests, tying this
     * activity's saved playlist to one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio259613_playlist.json";

    // Set ringtone request types (also the context menu groups)
    private static final int REQUEST_SET_DEFAULT_RINGTONE      = 1;
    /**
     * These values serve three roles at once: context menu group ids, the requestCode passed to
     * ActivityCompat.requestPermissions, and the case labels in onRequestPermissionsResult and
     * handleSaveRequest. They must therefore stay distinct from each other and from
     * REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private static final int REQUEST_SET_DEFAULT_NOTIFICATION  = 2;
    private static final int REQUEST_SET_DEFAULT_ALARM         = 3;

    // Other context menu groups
    private static final int CONTEXT_SHARE                     = 4;
    /**
     * Context menu group ids; onContextItemSelected switches on the group, while the item id of
     * every entry carries the playlist position it applies to.
     */
    private static final int CONTEXT_TRACK_INFO                = 6;
    private static final int CONTEXT_QUEUE_DOWNLOAD            = 11;
    private static final int CONTEXT_QUEUE_BACKGROUND_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD           = 13;
    private static final int CONTEXT_PLAY_TRACK                = 14;
    private static final int CONTEXT_RESUME_TRACK              = 15;
    private static final int CONTEXT_PAUSE_TRACK               = 16;
    private static final int CONTEXT_STOP_TRACK                = 17;
    private static final int CONTEXT_RESTART_TRACK             = 18;
    private static final int CONTEXT_DELETE_CACHED_FILE        = 19;

    // Permissions requests codes
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    //**********************************************************************************************
    // Private members

    private static boolean firstRun = true;
    /**
     * Static, so one helper instance is shared by every Audio259613 instance; isParentReachable
     * passes it this activity and a style name.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Pending ringtone request, -1 when none. The code is one of the three REQUEST_SET_DEFAULT_*
     * values. The type field holds the playlist position of the chosen row, because every caller
     * passes the context menu item id there. onActivityResult resumes the request only when both
     * are not -1, and every dialog answer, cancel and permission result resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    // Current playlist
    private Playlist playlist;
    /**
     * True while the track info dialog should be showing. showTrackInfo sets it, the dialog's OK
     * and cancel handlers clear it, onSaveInstanceState saves it, and onPrepareDialog checks it
     * before filling in any text.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured when state is saved,
     * restored by a post after the description is set, and reset to 0 when fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog. applyTrackInfo fills it and it round-trips through the
     * saved-instance bundle; onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    // RecyclerView items
    protected RecyclerView recycler;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshPlaylistAdapter
     * can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and reused by onPrepareDialog
     * and onSaveInstanceState; stays null until that dialog is first created.
     */
    private View infoView;

    // Menu items we need to access
    private MenuItem refreshItem;

    // Task for getting track information
    AudioItem gettingTrackItem;
    /**
     * Current lookup task, or null. The item whose info is being fetched is kept separately so it
     * can be saved in the bundle and the lookup restarted after recreation; showTrackInfo and the
     * cancel paths clear both together.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewTrackInfo compares this against a live item's URI; when they match, the live lookup is
     * skipped and empty info is shown. Declared volatile, so any thread reading it sees the latest
     * write; saved in the bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Mode flags
    int accentColor = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * whether onCreate loads through the manager, whether onRestart reloads, and whether onStop
     * re-saves.
     */
    private boolean playlistExpandable;
    /**
     * Set when a playlist load should begin playback of track 0 once both the service and the
     * adapter are ready. onServiceConnected and refreshPlaylistAdapter each clear it after acting
     * on it, so the start happens at most once.
     */
    private boolean pendingPlaylistLoad;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays the request once refreshItem is found, and the flag survives
     * recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; it is set only when the playlist is
     * expandable and is restored from the bundle.
     */
    private boolean needRefreshAction;

    // Toast for showing messages
    private Toast toast = null;

    // TextViews
    private String statusText;  // The current status text displayed
    /**
     * View references cached on first lookup by their setters. onStop and playTrack null the title
     * view, and onStop also nulls the seek bar, so the next update looks them up again in the
     * current layout.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Buttons in media controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reassigned by every updateSeekBar call and nulled in onStop; the Stopped broadcast handler
     * looks it up again if it is missing.
     */
    private SeekBar seekBar;

    // Toolbar colors
    private int swatchColor;
    /**
     * Placeholder tints; applyToolbarColors replaces both in onCreate and again whenever the
     * toolbar swatch color arrives.
     */
    private int activeColor   = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Menu flags
    private boolean serviceBound = false;
    /**
     * Set once bindService has been called, even if the connection has not arrived yet. onStart
     * checks it together with serviceBound so no second bind is issued, and onStop unbinds when
     * either is true, since the binding exists from the bindService call onward.
     */
    private boolean serviceBinding = false;
    /**
     * Feature switches checked both when building the context menu and again when handling its
     * selections; shareActionEnabled governs the toolbar share action instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // State variables
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; used to defer dialog removal and the info dialog display.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;

    // Service objects
    private AudioService audioService;
    /**
     * Set when the cache service connection arrives, with cacheBound tracking it. The context menu
     * download and delete actions fall back to startService intents when cacheService is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader playlistLoadTask;
    /**
     * onStop cancels it with interruption and drops the reference.
     */
    private CacheSyncTask cacheTask;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters and nulls it, so each is registered at most once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Service connections and receivers
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs on connection: stores the service and refreshes the seek bar. It then decides
        // whether our playlist or the service's is authoritative, finishes any pending load, and
        // redraws the shuffle and repeat indicators.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get reference to service object
            audioService = (AudioService) ((ServiceBinder) service).service.get();

            // Get the current playback state from the service
            serviceBound = true;
            // serviceBound is set first because updateSeekBar reads audioService through
            // isPlayingPlaylist to decide whether to enable the bar.
            updateSeekBar();

            // A paused service should show a steady time, so the blinking started by other state
            // changes is stopped here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.stop();
            }

            // Make sure the service is using the correct playlist
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist runtime = audioService.getPlaylist();

                    // Three cases. A service with no playlist or an empty one adopts ours. A
                    // service holding the same playlist, by isSamePlaylist, wins, and we adopt its
                    // object so list and service share state. A service holding a different
                    // playlist is left alone. In the first two cases startIndex is reset to 0 and
                    // autoplay is turned off, so binding alone starts nothing.
                    if ((runtime == null) || (runtime.size() == 0))
                    {
                        // No existing playlist, so sync the service to us
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(runtime))
                    {
                        // The service has an existing playlist, so sync us to it
                        playlist = runtime;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // After playlist is replaced the adapter still points at the previous
                        // object, so it is re-pointed at the service's copy to keep the Now
                        // Playing marker in step.
                        AudioListAdapter adapter = ((AudioListAdapter) recycler.getAdapter());
                        if (adapter != null)
                            adapter.setPlaylist(runtime);
                    }

                    // Finish a pending playlist load, now that we're bound to the service
                    if (pendingPlaylistLoad)
                    {
                        // The load that was waiting for a bound service can start now; playTrack
                        // needs audioService non-null to send its play intent.
                        playTrack(0);
                        pendingPlaylistLoad = false;
                    }
                }
            }

            // Show whether we are shuffling and repeating.
            updateIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it keeps the service and asks it for this
     * activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get reference to service object
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            // The cache file name is fixed for this activity and uses the same Audio259613 prefix
            // as the playlist file.
            cacheService.requestCache("Audio259613_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Disconnection clears the bound flag and forgets the playlist load task; cacheService
            // itself is not cleared here.
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view. With blinkVisible false the view goes INVISIBLE and
     * the flag flips to true, so the next tick shows it again. Ticks do nothing until
     * currentTimeView has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio259613.this.currentTimeView != null)
            {
                if (blinkVisible)
                    Audio259613.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Audio259613.this.currentTimeView.setVisibility(View.INVISIBLE);

                Audio259613.this.blinkVisible = !Audio259613.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays. Each run copies the position into the seek
     * bar and elapsed text, then reposts itself on the seek bar only if isPlaying is still true,
     * so pausing or stopping ends the loop on the next tick. It returns at once when the service
     * reference is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio259613.this.audioService == null)
                return;

            if (Audio259613.this.seekBar != null)
            {
                int position = Audio259613.this.audioService.getPosition();
                // A position of -1 means the service has no position; the text then shows "0:00"
                // instead of a formatted -1.
                if (position != -1)
                {
                    Audio259613.this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    Audio259613.this.seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (Audio259613.this.audioService.isPlaying())
                    Audio259613.this.seekBar.postDelayed(Audio259613.this.progressUpdater, 1000L);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while isPlayingPlaylist holds.
     * Broadcasts that arrive while the service plays another playlist are dropped whole, leaving
     * this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingPlaylist())
            {
                if ("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED".equals(action))
                {
                    // The STATE extra must hold the exact name of a PlaybackState constant;
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a missing one.
                    String stateName = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.STATE");
                    intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    // Update the view state
                    switch (state)
                    {
                        // Preparing shows the pause button, restarts the blinking time, and zeros
                        // the bar and text while the track loads.
                        case Preparing:
                            if (Audio259613.this.audioService != null)
                                setTrackTitle(Audio259613.this.audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);
                            startBlinker();
                            if (Audio259613.this.seekBar != null)
                                Audio259613.this.seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            break;

                        // onStop nulls seekBar, so a Stopped broadcast after a restart may need to
                        // look it up again before resetting it.
                        case Stopped:
                            if (Audio259613.this.seekBar == null)
                                Audio259613.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (Audio259613.this.seekBar != null)
                                Audio259613.this.seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            startBlinker();

                            // A stopped player clears the title unless the title already shows the
                            // no-track placeholder, so that placeholder survives a stop.
                            if ((Audio259613.this.statusText != null) && (!Audio259613.this.statusText.equals(getString(R.string.no_track))))
                                setTrackTitle("");
                            break;

                        // Playing re-reads duration and position and restarts the one-second
                        // progress loop inside updateSeekBar.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startBlinker();
                            break;

                        // Pausing shows the play button and stops the blinker.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.stop();
                            break;

                        default:
                            break;
                    }

                    // Redraw event row to show Now Playing icon
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    // Every state change redraws all rows, because the Now Playing marker may move
                    // to or from any row.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Change the media controller
                    if (Audio259613.this.seekBar != null)
                    {
                        // The service reports the new position in the SEEK_POSITION extra; a
                        // missing extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.SEEK_POSITION", 0);
                        Audio259613.this.seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty or missing text becomes the no-track placeholder. Non-empty text is
                    // blanked when the service is stopped and the current status is not the
                    // placeholder. Example: a stopped service reporting "Song" while the title
                    // shows "Song" yields "".
                    String statusText = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.NOW_PLAYING_TEXT");
                    if ((statusText == null) || (statusText.length() == 0))
                    {
                        statusText = getString(R.string.no_track);
                    }
                    else if ((Audio259613.this.audioService != null)
                            && (Audio259613.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (Audio259613.this.statusText != null)
                            && !Audio259613.this.statusText.equals(getString(R.string.no_track)))
                    {
                        statusText = "";
                    }

                    setTrackTitle(statusText);
                }
                else if ("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED".equals(action))
                {
                    // No action required
                }
                else if ("com.pelvario.chinesenew.yearsong.broadcast.ERROR".equals(action))
                {
                    // The service's error message replaces the title; a broadcast without one
                    // leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for both ringtone outcomes, but neither outcome changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // No action required
            }
            else if ("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR".equals(action))
            {
                // No action required
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's static current playlist, keep the user's shuffle and repeat choices, sync it to
     * the service and redraw. NOT_LOADED falls back to expanding from the resource arrays. An
     * ERROR carrying ERROR_EXPANDING only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // See if the service is/was using the loaded playlist
                boolean playlistSame = true;
                // Computed before playlist is replaced. It is false when there is no service or
                // the service holds a different non-null playlist, and true when the service holds
                // this playlist or none at all; only in the true case does the service receive the
                // new object below.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    playlistSame = false;

                // Load the playlist and display it
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes come from the preferences, not from the loaded file, so the reloaded
                // playlist keeps the shuffle and repeat settings last stored.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static slot rather than the intent; a
                // null result leaves the current playlist in place.
                Playlist loadedPlaylist = Audio259613_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Copy the modes from the last playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the playlist to the service and update the UI
                    syncServicePlaylist(playlist);
                    // The sync runs before the adapter refresh, so the current index copied from
                    // the service is already set when the rows are drawn.
                    refreshPlaylistAdapter();
                    updateIndicators();

                    // Save for updating when restarting
                    savePlaylist();

                    // Save in the service
                    if (playlistSame)
                    {
                        // audioService is non-null here, because playlistSame can only be true
                        // when it is.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the seek bar
                    updateSeekBar();

                    // Stop the blinker for a paused player
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                            blinker.stop();
                    }
                }
            }
            else if ("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // See if the service is/was using the loaded playlist
                boolean playlistSame = true;
                // Same checks and sync as the LOADED branch. No save is sent here because
                // expandPlaylist already asked the manager to save after expanding, and the
                // spinner is stopped even when no playlist came back.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    playlistSame = false;

                // Load the playlist and display it
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio259613_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Copy the modes from the last playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the playlist to the service and update the UI
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();

                    // Save in the service
                    if (playlistSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Update the GUI
                stopRefreshAnimation();
            }
            else if ("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No action required
            }
            else if ("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant exactly, or valueOf throws;
                // a missing extra skips the branch.
                String statusString = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Parse the status
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only an expansion failure has a visible effect: it ends the spinner that
                        // expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    //**********************************************************************************************
    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen: inflates the controls stub, wires the buttons, sets up the list,
        // restores saved fields, then picks how the playlist is obtained. The bundle is read
        // before the playlist branch because showingTrackInfo and the pending track decide the
        // load's max age.
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio259613_activity_title);

        // Inflate the media controls
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // The controls come from a ViewStub; if inflation yields no view the stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; prev, next and the two indicators only need the click listener.
        if (Audio259613.this.playButton == null)
            Audio259613.this.playButton = (ImageButton) findViewById(R.id.play);
        if (Audio259613.this.playButton != null)
            Audio259613.this.playButton.setOnClickListener(this);

        if (Audio259613.this.pauseButton == null)
            Audio259613.this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (Audio259613.this.pauseButton != null)
            Audio259613.this.pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Set up the RecyclerView
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it need not relayout itself on each change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Set the accent color for list items
        if (accentColor == -1)
            accentColor = ColorUtils.getDefaultColor(this);

        // Becomes true when a track info lookup was running before recreation; it forces a max age
        // of zero for the playlist load below.
        boolean needTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Get the showing track info variable
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Remember the last bad HTML so we don't get it again
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If we need to show track info, start loading it
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An item is present only if onSaveInstanceState stored one, that is, only if a lookup
            // was running.
            if (gettingTrackItem != null)
                needTrackInfo = true;

            // Get the track info members
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Get the scroller position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Determine if the progress action needs to be active
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects and sends a newer
            // one.
            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags rebuild the refresh action and spinner when the options menu is
            // recreated.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the current playlist, which triggers the playlist loader.
        pendingPlaylistLoad = false;
        // When the manager is already loading, for example after the activity was recreated
        // mid-load, no new request is sent here. Expandability is computed only on a fresh start,
        // since a restored bundle already carries it.
        if (Audio259613_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio259613_track_types, R.array.Audio259613_track_files);
                if (playlistExpandable)
                    needRefreshAction = true;
            }
            // An expansion in progress gets its spinner back; startRefreshAnimation defers it via
            // startProgressWhenReady if the menu is not built yet.
            if (Audio259613_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else
        {
            // With no load running, an expandable playlist is requested from the manager
            // asynchronously, and a plain one is built right here from the resource arrays and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio259613_track_types, R.array.Audio259613_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A saved playlist younger than DAY_IN_MILLIS (86,400,000 ms) is accepted; when
                // track info is pending or showing, 0 is passed instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || needTrackInfo)
                    maxAge = 0;

                loadPlaylist(maxAge);
            }
            else
            {
                // The non-expandable path: files, titles, descriptions and types come from four
                // parallel resource arrays, and the result gets the stored shuffle and repeat
                // modes and this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio259613_track_files,
                        R.array.Audio259613_track_titles, R.array.Audio259613_track_descriptions,
                        R.array.Audio259613_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();

                refreshPlaylistAdapter();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once per creation. The control tints are then applied with -1,
        // meaning no swatch color yet.
        if (display != null)
            displayRotation = display.getRotation();

        // Apply the active and inactive colors to the media control widgets
        applyToolbarColors(-1);
    }

    @Override
    protected void onDestroy()
    {
        // Unbinding and unregistering happen in onStop. Here only the track info task is
        // cancelled, with interruption, the blink timer stopped and the service reference dropped.
        super.onDestroy();

        // Cancel any processing in trackInfoTask.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;
        blinker.stop();
    }

    /**
     * Called after ActivityCompat.requestPermissions. The request code is the
     * REQUEST_SET_DEFAULT_* value given to handleSaveRequest, and pendingRequestType still holds
     * the chosen playlist position. Only the first grant result is checked, since one permission
     * was requested; an empty array, as from an interrupted request, counts as denied. The pending
     * fields are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_DEFAULT_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_DEFAULT_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_DEFAULT_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Runs on return from the system write-settings screen. If the permission now holds, the
     * stored request continues into handleSaveRequest, which next checks storage permission;
     * otherwise the pending request is dropped. Every request code is also passed on to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            // See if the permission was granted and handle the pending request
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1))
                    handleSaveRequest(pendingRequestCode, pendingRequestType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds the playback service once and registers the three receivers; onStop reverses all of
     * it, so the activity only listens while started.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Pull the player implementation type from the preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Get reference to playback service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action and PLAYER_TYPE 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not already running.
            Intent intent = new Intent("com.pelvario.chinesenew.yearsong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Adding CATEGORY_DEFAULT does not exclude broadcasts sent without a category, since
            // only the intent's own categories must appear in the filter.
            IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                this.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                this.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                this.registerReceiver(playlistReceiver, filter);
        }

        // Update the playback position
        updateSeekBar();
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
     * expansion and a SAVED status a reload accepting a copy up to a day old; any other status
     * leaves the playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload or re-expand an expandable playlist
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio259613_PlaylistManager.readStatus(Audio259613.this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here must match those read in onCreate exactly; a mismatch on either side
     * silently loses the value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Remember if we need to show/restart the track info dialog
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);

        // Remember the last bad HTML page so we don't try to get the same one again.
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the showing track info variable
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Record the scroller position
        if ((showingTrackInfo) && (infoView != null))
        {
            // The scroll position is captured only while the info dialog is showing; otherwise the
            // key is left out and onCreate falls back to 0.
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info TextViews
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the refresh action state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Playback state and list position are saved on every pause, so they are current before any
     * stop or destruction.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the playlist and playback state
        savePlaybackState();

        // Clear the retaining instance flag
        retainingInstance = false;
    }

    /**
     * Tear-down order: re-save an expandable playlist unless the manager is already saving, cancel
     * the cache sync, unbind, unregister all three receivers, drop cached views, and reset the
     * spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Always re-save the playlist to catch any track changes.
        if (playlistExpandable && !Audio259613_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding)
        {
            // Unbinding also covers a bind still in progress, because bindService has already been
            // called.
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister to receive AudioService broadcasts
        if (audioServiceReceiver != null)
        {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister to receive set ringtone broadcasts
        if (ringtoneReceiver != null)
        {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister to receive playlist manager broadcasts
        if (playlistReceiver != null)
        {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear these references so they don't go stale
        trackTitleView = null;
        // Views from this layout may be replaced before the next onStart, so these references are
        // looked up again on next use.
        seekBar = null;

        // Reset the state of the refresh item icon
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * rawColor -1 means no swatch; any other value paints the controls strip background. color is
     * always passed on to applyToolbarColors, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int rawColor, int color)
    {
        if (rawColor != -1)
        {
            swatchColor = rawColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(swatchColor);
        }

        applyToolbarColors(color);
    }

    /**
     * Supplies the layout for the superclass to install; every findViewById in this class expects
     * views from audio_main and the inflated music_controls.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //**********************************************************************************************
    // Activity configuration

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics title: the localized activity title; the type below is the fixed string
        // "Audio".
        return getString(R.string.Audio259613_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" style name.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    //**********************************************************************************************
    // Menu definitions

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the XML defining the menu items
        MenuInflater inflater = getMenuInflater();
        // Builds the toolbar menu: when enabled, the share action is kept always visible with a
        // share icon, and the refresh action is kept only when needRefreshAction is set.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the Share action if it's enabled, otherwise remove it.
        if (shareActionEnabled)
        {
            MenuItem shareItem;
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh action only when it is needed.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshItem is
            // known.
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            // refreshItem is nulled when the action is removed, so the start and stop animation
            // methods skip it.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the superclass overload, with false as the third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the stored modes.
     * Example: stored SHUFFLE checks shuffle_mode_on; stored ONE_TRACK checks repeat_mode_single;
     * OFF or any other mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle and repeat modes in their submenus.
        MenuItem item;
        int id;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;

                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled decides whether the superclass also sees the item. Shuffle entries leave it
        // false, and repeat entries set it only when a playlist exists.
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.stop:
                if (audioService != null)
                {
                    // Explicitly stop the audio service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    // Stop is sent as a startService intent carrying the service's own stop action
                    // and class.
                    startService(intent);
                }
                handled = true;
                break;

            // Always shows the no-current-track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position and playback state are saved before the expansion result
                // replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Shuffle mode
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Share text priority: when the service has a track, its now-playing title plus a
            // remote stream URI; otherwise the playlist's current item via getListeningText; if
            // both give nothing, the accent color's name in the listening_to format.
            case R.id.share:
                // Share the name of the current track and/or the stream URI
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        // Example: title "Song" on a remote item with URI u gives the listening_to
                        // text for "Song", a space, then u; with no usable title the text is u
                        // alone.
                        shareText += item2.uri;
                    }
                }
                else
                {
                    // Not playing, see if there is a stopped track
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        shareText = getListeningText(playlist.getCurrentItem());
                }

                // If we didn't find any text to share, use the fallback name
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ColorUtils.getName(this, accentColor));

                // The text goes out as EXTRA_TEXT of a plain-text ACTION_SEND intent.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                // Send off the intent and finish
                startActivity(shareIntent);
                handled = true;
                break;

            default:
                break;
        }

        // Return true if we handled the item here, otherwise tell the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds share text for one item. With a title, the non-empty album, artist and year follow in
     * that order inside parentheses, separated by ", ", and a remote item's URI follows after a
     * space; without a title the URI alone is used. Example: title "Song", album "", artist
     * "Band", year "Y" gives "Song (Band, Y)".
     */
    private String getListeningText(AudioItem item)
    {
        String trackName = "";
        if (item != null)
        {
            trackName = item.title;
            if ((trackName != null) && (trackName.length() > 0))
            {
                String album  = item.album;
                String artist = item.artist;
                String year   = item.year;

                // Append optional track info in parentheses, in album, artist and year order.
                boolean gotAlbum  = false;
                boolean gotArtist = false;
                boolean gotYear   = false;
                if ((album != null) && (album.length() > 0))  gotAlbum  = true;
                if ((artist != null) && (artist.length() > 0)) gotArtist = true;
                if ((year != null) && (year.length() > 0))   gotYear   = true;
                if (gotAlbum || gotArtist || gotYear)
                {
                    trackName += " (";
                    if (gotAlbum)
                    {
                        trackName += album;
                        if (gotArtist)
                            trackName += ", " + artist;
                        if (gotYear)
                            trackName += ", " + year;
                    }
                    else if (gotArtist)
                    {
                        trackName += artist;
                        if (gotYear)
                            trackName += ", " + year;
                    }
                    else if (gotYear)
                    {
                        trackName += year;
                    }

                    trackName += ")";
                }

                // Append the stream URI for remote items.
                if (item.isRemote())
                {
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += item.uri;
                }
            }
            else
            {
                if ((item.uri != null) && (item.uri.length() > 0))
                    trackName = item.uri;
                else
                    trackName = "";
            }
        }

        // The text is wrapped in listening_to, or left as "" when nothing was found, including for
        // a null item; callers test for "" and substitute their own fallback.
        return trackName.length() == 0 ? "" : getString(R.string.listening_to, trackName);
    }

    //**********************************************************************************************
    // Click handlers

    @Override
    public void onClick(View view)
    {
        // Null views are ignored; otherwise the view id selects the action.
        if (view == null)
            return;

        switch (view.getId())
        {
            // The service is handed this playlist before play, so tapping play switches it away
            // from any other list. The track index is the playlist's current index, or 0 without a
            // playlist.
            case R.id.play:
                // Explicitly start the audio service
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                // Explicitly pause the audio service
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                // Explicitly stop the audio service
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service plays this playlist, previous and next are forwarded to it.
            // Otherwise only the local cursor moves and the rows are redrawn to show the new
            // selection; no playback starts.
            case R.id.prev:
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Update the playlist
                        playlist.previous();

                        // Flag the item in the list
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Same split as previous, advancing with the MANUAL reason.
            case R.id.next:
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Update the playlist
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Flag the item in the list
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Toggles between the two shuffle modes and toasts the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
            // mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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
                break;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's long-press menu, but only for a valid index. Each entry's group is the action
     * and its item id is the row position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; without one the header
                // falls back to a generic title.
                menu.add(CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item needs a phone radio.
            if (ringtoneMenuEnabled && hasCellularPhone())
                menu.add(REQUEST_SET_DEFAULT_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(REQUEST_SET_DEFAULT_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(REQUEST_SET_DEFAULT_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position; -1 marks an entry not built with a position, and it goes to
     * the superclass. Recognized groups return true even when their guard conditions block any
     * action; unknown groups return the superclass result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemIndex = menuItem.getItemId();
        boolean handled = true;
        if (itemIndex != -1)
        {
            switch (menuItem.getGroupId())
            {
                // Ringtone-type requests first need WRITE_SETTINGS. If it is missing, the user is
                // asked to open the system screen and onActivityResult resumes; if present,
                // handleSaveRequest checks the storage permission next.
                case REQUEST_SET_DEFAULT_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            handleSaveRequest(REQUEST_SET_DEFAULT_RINGTONE, itemIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_DEFAULT_RINGTONE, itemIndex);
                    }
                    break;

                case REQUEST_SET_DEFAULT_NOTIFICATION:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            handleSaveRequest(REQUEST_SET_DEFAULT_NOTIFICATION, itemIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_DEFAULT_NOTIFICATION, itemIndex);
                    }
                    break;

                case REQUEST_SET_DEFAULT_ALARM:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            handleSaveRequest(REQUEST_SET_DEFAULT_ALARM, itemIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_DEFAULT_ALARM, itemIndex);
                    }
                    break;

                // Shares one row's text, falling back to the accent color's name; a missing item
                // or playlist shows an error toast instead.
                case CONTEXT_SHARE:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null)
                            {
                                String shareText = getListeningText(item);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, ColorUtils.getName(this, accentColor));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Records the item and shows the wait dialog; onPrepareDialog for that dialog
                // starts the lookup task.
                case CONTEXT_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            // Show the item's metadata
                            item.type.isLive();
                            this.gettingTrackItem = item;
                            this.showDialog(DIALOG_TRACK_WAIT);
                        }
                    }
                    break;

                // Queues a download for downloadable, non-live items: directly through a bound
                // cache service, otherwise through a DOWNLOAD intent with the URI and AUTOPLAY
                // true.
                case CONTEXT_QUEUE_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if ((item != null) && item.isDownloadable() && !item.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(item.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", item.uri);
                                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the previous case, with AUTOPLAY false.
                case CONTEXT_QUEUE_BACKGROUND_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if ((item != null) && item.isDownloadable() && !item.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(item.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", item.uri);
                                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; this case has no intent fallback.
                case CONTEXT_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                            cacheService.cancelDownload(item.uri);
                    }
                    break;

                // Play and resume both go through playTrack at the row's index.
                case CONTEXT_PLAY_TRACK:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_RESUME_TRACK:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the row is its
                // current index; startIndex and autoplay are reset before the intent is sent.
                case CONTEXT_PAUSE_TRACK:
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            // Pause the service if it's playing the selected index
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_STOP_TRACK:
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            // Stop the service if it's playing the selected index
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // On the playing row, restart seeks the service to 0 and zeroes the cached
                // progress. On any other row only the cached progress is zeroed, and only with a
                // bound cache service. Rows are redrawn only when something changed.
                case CONTEXT_RESTART_TRACK:
                    if ((audioService != null) && (playlist != null))
                    {
                        // Tells us whether to refresh the adapter
                        boolean statusChanged = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            // Rewind the service's current track
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Also reset the progress of the cached item
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);

                            statusChanged = true;
                        }
                        else
                        {
                            // Reset the progress of the cached item
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                                statusChanged = true;
                            }
                        }

                        // If any status changed, refresh the list.
                        if (statusChanged)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the row's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case CONTEXT_DELETE_CACHED_FILE:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    //**********************************************************************************************
    // Dialog handlers

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Under the managed dialog API, each id's dialog is created once here; its content is
        // filled in onPrepareDialog every time it is shown.
        Dialog dialog = null;
        switch (id)
        {
            // The inflated view is kept in infoView for onPrepareDialog and for saving the scroll
            // offset; OK and cancel both clear showingTrackInfo, so saved state no longer marks
            // the dialog as showing.
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(Audio259613.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio259613.this)
                    .setCancelable(true)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int how)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // An indeterminate progress dialog. Cancelling it stops the running lookup with
            // interruption and removes the dialog, but only when a task exists.
            case DIALOG_TRACK_WAIT:
                ProgressDialog waitDialog = new ProgressDialog(Audio259613.this);
                dialog = waitDialog;
                waitDialog.setMessage(this.getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_TRACK_WAIT);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }

        return dialog;
    }

    /**
     * Called before every show. For the info dialog it fills each section from the trackInfo
     * strings; for the wait dialog it starts the lookup that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Update the TrackInfo dialog if it's showing
            if (showingTrackInfo && (infoView != null))
            {
                TextView textView;

                // Title
                textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A null or empty title shows track_has_no_title.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Hide individual track info lines if they're empty
                View heading, line;

                // Artist, album, year, metadata and description each have a heading, a divider
                // line and a text view. All three are shown when the string is non-empty and set
                // GONE otherwise, so empty sections take no space.
                heading = infoView.findViewById(R.id.artist_heading);
                line = infoView.findViewById(R.id.artist_line);
                textView = (TextView) infoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    // Show the artist info
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the artist info
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    // Show the album info
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the album info
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    // Show the year info
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the year info
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // The metadata section shows the listener and bitrate summary built by
                // applyTrackInfo.
                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    // Show the shoutcast info
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the shoutcast info
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    // Show the description info
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll back to where we were when we exited.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the newly set description has been
                        // laid out.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Hide the description info
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_TRACK_WAIT)
        {
            // Start the get track info task
            final AudioItem item = gettingTrackItem;
            // A null pending item leaves nothing to look up, so the wait dialog removal is posted
            // to the handler.
            if (item != null)
            {
                // Live items use the shoutcast loader with the item URI, unless the URI equals
                // lastBadHtml; then empty info is shown at once.
                if (item.type.isLive())
                {
                    if (isNewTrackInfo(item.uri))
                    {
                        gettingTrackItem = item;
                        AudioLoader shoutcastTask = new AudioLoader(new Audio259613LoadCallbackImpl(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    // Other items read their tags from the asset or file; both task kinds report
                    // to the same listener.
                    gettingTrackItem = item;
                    Audio259613TrackInfoReadyListener trackInfoListener = new Audio259613TrackInfoReadyListener(this, item);
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path: with folder "music" and uri "a.mp3" the path is
                            // "music/a.mp3"; a null or empty folder leaves the uri unchanged.
                            String path = (folder==null || folder.equals("")) ? uri : (folder + "/" + uri);
                            // openFd throws IOException when the asset cannot be opened, which
                            // lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException ex)
                        {
                            // On failure the task and item are cleared, and the wait dialog
                            // removal is posted rather than done inline, so it runs after this
                            // onPrepareDialog call returns.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        Audio259613.this.removeDialog(DIALOG_TRACK_WAIT);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileTask = new FileInfoTask(trackInfoListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // Stop waiting for null track info
                if (handler != null)
                {
                    // Same deferred removal as in the asset failure path.
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            Audio259613.this.removeDialog(DIALOG_TRACK_WAIT);
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the dialog fields. Info counts only when non-null and not the TrackInfo2.empty()
     * instance, compared by reference. Example: title "Live" and song title "Tune" give "Live",
     * two line separators, then "Tune". The metadata block has five lines: online or offline by a
     * non-zero status, current and unique listeners, peak, max, and bitrate.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 result)
    {
        String newLine = System.getProperty("line.separator");

        // Always assign the track title
        if ((result != null) && (result != TrackInfo2.empty()))
        {
            String headers = result.getSongTitle();
            if (headers.length() > 0)
                trackInfoTitle = item.title + newLine + newLine + headers;
            else
                trackInfoTitle = item.title;
        }
        else
        {
            trackInfoTitle = item.title;
        }

        // Format the metadata if it's present
        if ((result != null) && (result != TrackInfo2.empty()))
        {
            trackInfoShoutcast =
                (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            // No info, nothing to report
            trackInfoShoutcast = "";
        }

        // Blank the non-ID3 tags
        trackInfoArtist = "";
        // Artist, album and year are always blanked, so those sections stay hidden in the dialog.
        trackInfoAlbum = "";
        trackInfoYear = "";

        // Finally, we have a description.
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and item at once, then posts the dialog swap to the handler so it runs after
     * the caller returns. The swap removes the wait dialog, applies the info, resets the scroll to
     * the top, marks the dialog showing and shows it.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Disarm the download task
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dismiss the wait dialog
                    Audio259613.this.removeDialog(DIALOG_TRACK_WAIT);

                    // Apply the new track info by updating the instance members
                    applyTrackInfo(item, info);

                    // Show the info dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio259613.this.showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false. Example: with
     * lastBadHtml "x", "x" gives false and "y" gives true.
     */
    private boolean isNewTrackInfo(String uri)
    {
        if ((uri != null) && !uri.equals(lastBadHtml))
            return true;

        return false;
    }

    //**********************************************************************************************
    // Shared utility methods

    private boolean isCachedFile(String uri)
    {
        // True only with a bound cache service, a non-empty URI, and an existing file at the path
        // the service maps that URI to.
        boolean found = false;
        if ((cacheService != null) && (uri != null) && (uri.length() > 0))
        {
            File file = new File(cacheService.getPath(uri));
            if (file.exists())
                found = true;
        }

        return found;
    }

    /**
     * Records the request first. Without storage permission it either explains first, in a confirm
     * dialog whose OK asks for it, or asks directly, and onRequestPermissionsResult finishes the
     * job. With permission it starts the matching ringtone, notification or alarm set and clears
     * the pending fields. type is the playlist position.
     */
    private void handleSaveRequest(int requestCode, int type)
    {
        // Handles the storage permission for the ringtone request. It's in its own method so it
        // can be called again after permission is granted.
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user, then request the permission.
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode when OK is
                                // tapped, so it is the value stored above unless another request
                                // replaced it in between.
                                ActivityCompat.requestPermissions(Audio259613.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };

                // Also set the canceler
                DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };

                // Show the prompt
                showConfirmDialog(title, listener, canceler);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Permission has already been granted, so set the ringtone.
            switch (requestCode)
            {
                // An unknown request code matches no case, and only the pending fields are
                // cleared.
                case REQUEST_SET_DEFAULT_RINGTONE:
                    startSetRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_DEFAULT_NOTIFICATION:
                    startSetRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_DEFAULT_ALARM:
                    startSetRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clean up
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by its which argument; dismissing by
     * back or outside touch goes to the canceler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceler)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(canceler)
            .create()
            .show();
    }

    //**********************************************************************************************
    // Private methods

    private void loadPlaylist(long maxAge)
    {
        // Load the saved playlist if it is not older than maxAge
        Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.action.LOAD", null, this, Audio259613_PlaylistManager.class);
        // Asks the manager to load the saved playlist file if it is younger than maxAge; the
        // answer comes back later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts an asynchronous rebuild. A skeleton playlist with this activity's key, modes and
     * owner goes into the manager's static slot first; the EXPAND intent then carries the four
     * resource array ids and the file name, with SAVE_AFTER_EXPANDING true. The result arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent refresh = new Intent("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio259613_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio259613_PlaylistManager.setCurrentPlaylist(expander.build());
        refresh.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259613_track_files);
        refresh.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259613_track_titles);
        refresh.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259613_track_descriptions);
        refresh.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259613_track_types);
        refresh.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        refresh.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refresh);

        // Put a progress icon on the refresh action button
        startRefreshAnimation();
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. A service with no
     * playlist simply receives the new one. If the service's playlist is not isEqualTo ours and
     * isSamePlaylist rejects newPlaylist, the method returns and the service is left alone.
     * Otherwise the service's current item is found in the new list and the playback state is
     * copied, then the service receives newPlaylist with startIndex 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist runtime = audioService.getPlaylist();
            if (runtime != null)
            {
                Playlist.verifyState();
                // Compares against the playlist field, which both callers in this class set to
                // newPlaylist just before calling.
                if (!runtime.isEqualTo((Object) playlist))
                {
                    if (!runtime.isSamePlaylist(newPlaylist))
                        return;

                    // Find the service's current item in the new playlist
                    int index = runtime.getCurrentIndex();
                    // Example: a runtime index of 3 whose item still matches the current item
                    // keeps 3. If it does not match, the current item is searched in the new list,
                    // first with indexOf and then by URI. No current item gives -1, which
                    // isValidIndex rejects, leaving the new list's index as it was.
                    if ((index == -1) || !AudioItem.isSameTrack(runtime.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The service's playback state is copied whenever the service has a playlist, even
                // when the two are equal.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles cache records with the playlist on a worker thread and returns whether any record
     * changed; onPostExecute then redraws the rows on the UI thread. The activity field must be
     * assigned before execute, because doInBackground dereferences it first thing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio259613 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean statusChanged = false;
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Both cache policies are read once per run.
                boolean deleteAllowed = CachePolicy.isCachingAllowed();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();

                // If we're playing a playlist, get the position
                if (activity.audioService != null)
                {
                    // When the service is on another playlist, the empty item is compared against
                    // each row instead, so no row counts as playing.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        // Cancellation is checked once per item, so onStop's cancel(true) ends the
                        // loop early.
                        if (isCancelled())
                            break;

                        // If the item exists in the playlist, update the cache service object
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean playingItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri))
                            {
                                // A record marked downloaded is reset unless caching is allowed
                                // and its file exists. Example: a downloaded record with caching
                                // disallowed is reset even when the file is present.
                                CacheItem meta = activity.cacheService.getItem(uri);

                                // Reset the downloaded flag if its file does not exist
                                if (meta.downloaded && !(deleteAllowed && activity.isCachedFile(uri)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    statusChanged = true;
                                }

                                // Handle queued downloads
                                CacheItem.CacheState status = meta.state;
                                // Queued items start a background download only when auto-download
                                // is on and the item is downloadable and not live.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED))
                                {
                                    // Start the download if it's not a stream
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.cacheService.startDownload(item.uri, false, false);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                {
                                    // Reset anything that might be playing if it's not the current item
                                    if (!playingPlaylist || !playingItem)
                                    {
                                        // Records left in PLAYING or STREAMING for any item but
                                        // the one the service is on are set back to STOPPED.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        statusChanged = true;
                                    }
                                }
                            }

                            // See if we are playing the current item
                            if (playingPlaylist && playingItem)
                            {
                                // The current item's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        statusChanged = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        statusChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service, so only reset any bad download status.
                    int count = activity.playlist.size();
                    // Without a service only stale downloaded flags are cleared, under the same
                    // rule as above.
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(deleteAllowed && activity.isCachedFile(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                statusChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }

            return new Boolean(statusChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Skipped after cancellation; otherwise a true result redraws every row.
            Boolean statusChanged = (Boolean) result;
            if (!isCancelled())
            {
                if (statusChanged && (activity.recycler != null))
                {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives recreation
     * through the bundle.
     */
    private void setTrackTitle(String string)
    {
        // Assign the item being played
        statusText = string;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(string);
    }

    /**
     * The current playlist goes into the manager's static slot before the SAVE request is sent,
     * with the same file name used for loading.
     */
    private void savePlaylist()
    {
        // Save the playlist again to preserve any changes to the currently playing track
        Intent save = new Intent("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.action.SAVE", null, this, Audio259613_PlaylistManager.class);
        save.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio259613_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Writes to the activity-private preferences: the first fully visible row, or 0 when none is
     * fully visible, and, with a playlist, its playback state name and current index. commit
     * writes synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Save the current list position and playback state
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, index);

                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // Commit the shared preferences back to the storage file
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the local current index first, so the selection sticks even without a service. Playback
     * starts only when the adapter returns an item at index and the service is present. The
     * service then gets this playlist, startIndex 0 and autoplay off, followed by a play intent
     * with TRACK_INDEX. recycler must be non-null here.
     */
    private void playTrack(int index)
    {
        // Assign the index in case we're not playing
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Try to find the item. If it's not null begin playback
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            // Assign the current playlist and track and ignore any saved position
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playing the track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Clear the title view reference so the next update finds it again
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and the seek
            // bar waits for onServiceConnected; otherwise it is refreshed now.
            if (!serviceBound)
            {
                serviceBinding = true;
                this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setTotalTimeText(String totalText)
    {
        // Lazy lookups, so callers may run before the view exists; text passed while the view is
        // still missing is dropped.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalText);
    }

    private void setCurrentTimeText(String currentText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentText);
    }

    private static String getEventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    // Indicator helper methods

    private void updateIndicators()
    {
        // Redraws both indicators from the stored modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and apply the inactive tint; SHUFFLE
     * keeps the current icon and applies the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS uses the plain repeat icon, and the
     * active tint, set last, is the one that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, stores its name in
     * PLAYER_PREFS, and toasts the message if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;
        updateRepeatIndicator(repeat);

        SharedPreferences settings = getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeat.name());

                // Commit the shared preferences back to the storage file
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The stored name wins, defaulting to OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE);
        if (settings != null)
            mode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Shuffles our playlist when SHUFFLE is chosen. The service's playlist is shuffled separately
     * only when there is no local playlist or hasSameTracks reports a difference; a service list
     * with the same tracks as ours is not shuffled a second time. The mode is then stored and
     * toasted.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist runtime = (audioService != null) ? audioService.getPlaylist() : null;
        if (runtime != null)
        {
            runtime.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist == null || !runtime.hasSameTracks(playlist)))
                runtime.shuffle();
        }

        updateShuffleIndicator(mode);

        // Save the mode for future sessions
        SharedPreferences settings = getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());

                // Commit the shared preferences changes back to the storage file
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Read from PLAYER_PREFS, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE);
        if (settings != null)
            mode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the request as the code plus the row position, then asks the user to open the system
     * write-settings screen. OK launches it with REQUEST_WRITE_SETTINGS_PERMISSION; any other
     * answer or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestType, int index)
    {
        // Save the original request type
        pendingRequestCode = requestType;
        pendingRequestType = index;

        // Show the Settings request dialog
        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens that screen for this application.
                        settings.setData(Uri.parse("package:com.pelvario.chinesenew.yearsong"));
                        startActivityForResult(settings, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };

        // Also set the canceler
        DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };

        // Show the prompt
        showConfirmDialog(title, listener, canceler);
    }

    /**
     * Before Android M the check is skipped and true is returned; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    // *********************************************************************************************
    // Utility methods

    private void applyToolbarColors(int color)
    {
        // Without a swatch color, use the toolbar theme's color.
        if (color == -1)
        {
            // -1 means no swatch, so the active color comes from the toolbar theme style when the
            // theme attribute resolves; with neither, the previous active color stays. The
            // inactive color is derived from the same theme with the active color as input, or
            // equals the active color when no theme is found.
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                activeColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, theme));
            }
        }
        else
        {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, theme), activeColor);
        }

        // Set the play and pause buttons with the active color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Play, pause, title, elapsed time, previous, next and total time take the active color;
        // the shuffle and repeat indicators take the inactive one until updateIndicators retints
        // them.
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        // Set the Time Elapsed text with the active color
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        // Set the Other controls with the active color
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Set the indicators with the inactive color.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * is on this playlist. Example: while the service plays another list, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Display the play or pause button
        boolean showPause = false;
        if (isPlaying && isPlayingPlaylist())
            showPause = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist accepts against
     * ours; a null local playlist gives false.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Starts only once currentTimeView has been looked up, and makes the view visible when it
     * does.
     */
    private void startBlinker()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One Toast object is created on first use and reused for every later message.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not live, and a phone
     * radio when the type is ringtone. Only then does SetRingtoneService get the item, the
     * playlist folder and the type; each failed check shows its own toast.
     */
    private void startSetRingtone(int index, int ringtoneType)
    {
        // Check for external storage
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // Get the item to set as ringtone
                AudioItem item = playlist.isValidIndex(index) ? (AudioItem) playlist.getItem(index) : null;
                if (item != null)
                {
                    // Make sure the source is not a streaming resource
                    if (!item.type.isLive())
                    {
                        // A ringtone needs a phone radio
                        if (hasCellularPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            // No telephony service in device
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // A live stream cannot be set as ringtone. Let the user know.
                        String typeName = getTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCellularPhone()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; otherwise any phone type except
        // PHONE_TYPE_NONE does.
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Show the refresh action as in progress, or remember to do so once the menu item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            // Expanding the action view shows the spinner, and the deferral flag is cleared since
            // the request has been served.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // onCreateOptionsMenu reads this flag and calls back here once refreshItem exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Return the refresh action to its idle state.
     */
    void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        // Clearing the flag also cancels a deferred start that had not run yet.
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar from the service. The bar is enabled only when the service plays this
     * playlist; max, position, elapsed and total texts are then read from the service. The
     * one-second updater is posted if the service is playing, a new listener forwards user seeks,
     * and the buttons are synced.
     */
    void updateSeekBar()
    {
        // Get the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingPlaylist())
            {
                // Enable the seek bar
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Set the max duration and the current progress
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when no title view is cached, for
                    // example after playTrack or onStop dropped the reference.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Set the progress, or zero if there is an error
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the duration text
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Update the time elapsed while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Send seeks made by the user to the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only user drags seek the service, and only while it plays this playlist; the
                    // elapsed text follows the thumb either way. setProgress calls made in code
                    // arrive with fromUser false and are ignored.
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Ignore progress events that don't come from the user
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingPlaylist())
                                    audioService.seekTo(progress);

                                // Always update the time text
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                // Reset the play and pause button visibility
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disable the seek bar if the service is not playing this playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Creates the adapter on first use and re-points it afterwards, then scrolls to the saved
     * LIST_INDEX row. A pending load is finished here: track 0 starts when the service is stopped,
     * or paused on a different playlist, and the flag is cleared either way once a service exists.
     */
    void refreshPlaylistAdapter()
    {
        if (recycler != null)
        {
            // Set up the RecyclerView
            if (recycler.getAdapter() == null)
            {
                recycler.setAdapter(new AudioListAdapter(Audio259613.this, this, Audio259613.this, playlist, R.layout.audio_list_row_audio259613));
            }
            else
            {
                AudioListAdapter adapter = ((AudioListAdapter) recycler.getAdapter());
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the saved playlist scrolling location
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                // 0 when no position was saved.
                int savedIndex = settings.getInt(LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(savedIndex);
            }

            // Finish a pending playlist load by starting track 0 if the service is stopped,
            // or paused on another playlist.
            if (pendingPlaylistLoad && (playlist != null) && (audioService != null))
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);

                pendingPlaylistLoad = false;
            }
        }
    }
}
