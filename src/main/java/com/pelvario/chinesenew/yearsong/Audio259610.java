/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService by sending it start-service intents, while play/pause
 * buttons, a seek bar, a blinking time label and a title line mirror the service's state. The
 * playlist arrives either straight from resource arrays or asynchronously through
 * Audio259610_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver and then flow
 * through syncServicePlaylist, updateRecyclerView and updateModeIcons. Bindings, receivers and the
 * seek bar are set up in onStart and torn down in onStop, so the service fields may be null or
 * stale between those calls. Shuffle and repeat modes are kept in shared preferences and pushed to
 * both the local and the service playlist. Setting a track as a sound passes a write-settings
 * check, then a storage-permission check, before SetRingtoneService is started; track info is
 * fetched by background tasks behind progress dialog 3 and shown in dialog 2.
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
import android.support.v4.content.ContextCompat;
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

/**
 * The activity implements the click, item-click and context-menu listener interfaces itself, so
 * updateRecyclerView passes this same instance three times to AudioListAdapter, and onCreate
 * attaches it to every control button.
 */
public class Audio259610 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /** A helper class that checks whether the parent activity is reachable. */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Flag that indicates whether the configuration was retained during a
     * configuration change.
     */
    private boolean configRetained;
    /**
     * Background colour of the music controls. It is stored only when onToolbarSwatchReady
     * receives a swatch other than -1.
     */
    private int swatchColor;
    /** The recycler view that provides the list. */
    protected RecyclerView recyclerView;
    /** The layout manager for the list. */
    protected LinearLayoutManager layoutManager;
    /** The refresh menu item. */
    private MenuItem refreshMenuItem;
    /** Set to true if the refresh progress should start when the icon is ready. */
    private boolean progressPending;
    /**
     * -1 means not yet set, and onCreate then replaces it with ColorUtils.getDefaultColor. Both
     * share paths later pass it to ColorUtils.getName to build the fallback share text.
     */
    int themeColor = -1;
    /** Flag to track whether the action bar should include a refresh button. */
    private boolean needRefreshAction;
    /** The view for the trackInfo dialog. */
    private View trackInfoView;
    /** The title of the track whose info is being shown. */
    String trackInfoTitle;
    /** The album of the track whose info is being shown. */
    String trackInfoAlbum;
    /** The artist of the track whose info is being shown. */
    String trackInfoArtist;
    /** The year of the track whose info is being shown. */
    String trackInfoYear;
    /** The Shoutcast info of a network stream. */
    String trackInfoShoutcast;
    /** The description of the track whose info is being shown. */
    String trackInfoDescription;
    /**
     * Flag indicating whether the track info dialog is being shown. We use this
     * instead of the dialog's own isShowing() method so that we can defer
     * showing the dialog until after the track info task is completed.
     */
    boolean showingTrackInfo;
    /** The last scroll position of the track info ScrollView. */
    int trackInfoScrollY;
    /**
     * The last errant ICY metadata HTML string, used to avoid retrieving the
     * same track info over and over.
     */
    volatile String lastBadHtml;
    /**
     * The AudioItem whose track info is being retrieved, or null if not
     * retrieving track info.
     */
    AudioItem pendingTrackItem;
    /**
     * The task used to get track info for display in the track info dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheLoader;
    /** The audio service. */
    private AudioService audioService;
    /** The audio cache service. */
    private AudioCacheService audioCacheService;
    /** Flag that indicates whether the audio cache service is connected. */
    private boolean cacheConnected;
    /** The service connection to the audio service. */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                final IBinder service) {
            // The cast requires the bound service to return a ServiceBinder. The get() on its
            // service field yields the AudioService instance that every later call in this class
            // goes through.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // bindSeekBar runs now that audioService is set. It enables the bar, reads the
            // duration, position and title, and starts the seek loop, but only if the service
            // already holds this screen's playlist.
            bindSeekBar();
            // A service that is already paused when the screen attaches starts the time label
            // blinking, the same cue a Paused broadcast gives in AudioServiceReceiver.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSamePlaylist matches, this screen adopts the service's object and pushes it into
            // the adapter, so both show the same current index and state. If the service holds
            // nothing, it is given ours. A different non-empty service playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist actualPlaylist = audioService.getPlaylist();
                if (actualPlaylist != null && actualPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(actualPlaylist)) {
                        playlist = actualPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView
                                .getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(actualPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A first-track play requested before the service connected is carried out here,
                // and the flag is cleared so it happens only once.
                if (pendingScrollToCurrent) {
                    playTrack(0);
                    pendingScrollToCurrent = false;
                }
            }
            // Refreshes the shuffle and repeat indicators from the saved modes, using the theme
            // colours already applied.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy
            // sets it to null, so the null checks elsewhere do not detect a lost connection.
            serviceBound = false;
        }
    };

    /**
     * The service connection to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                final IBinder service) {
            // Same unwrapping as the audio connection. A cache-service binder must also be a
            // ServiceBinder.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheConnected = true;
            // Passes this screen's cache file name to the cache service once the connection is up.
            audioCacheService.requestCache("Audio259610_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // A disconnect marks the cache as unavailable and drops the loader. audioCacheService
            // keeps its reference, so code that tests it for null still sees the old instance.
            cacheConnected = false;
            cacheLoader = null;
        }
    };

    /** A BroadcastReceiver that receives status messages from AudioService. */
    private AudioServiceReceiver audioServiceReceiver;
    /** A BroadcastReceiver that receives results from SetRingtoneService. */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** A BroadcastReceiver that receives status messages from the playlist manager. */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** The audio cache sync task. */
    private CacheSyncTask cacheSyncTask;
    /** A blinking timer for the current playback position text. */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick flips blinkOn and shows or hides the current-time label accordingly, so
        // successive ticks alternate between visible and invisible. startBlinking and stopBlinking
        // start and stop the timer.
        @Override
        public void run() {
            // Nothing happens until setCurrentTimeText has looked the label up and cached it.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Written by setTrackTitleText and saved in the instance state. The Stopped and now-playing
     * handlers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText; // The current status text (cached).
    /** The current track playback time. */
    private TextView currentTimeView;
    /** The total track playback time. */
    private TextView totalTimeView;
    /** The text view showing the name of the Stream or current Track. */
    private TextView trackTitleView;
    /** A seek bar representing the current position in the current track. */
    private SeekBar seekBar;
    /** The play button. */
    private ImageButton playButton;
    /** The pause button. */
    private ImageButton pauseButton;

    /** The current playlist. */
    private Playlist playlist;
    /** The index of the playlist item to set as a sound after permission is granted. */
    private int pendingTrackIndex = -1;
    /** The type of sound to set after permission is granted. */
    private int pendingType = -1;
    /** Flag to play the first track once the playlist is loaded. */
    private boolean pendingScrollToCurrent;
    /** The type of audio player. */
    private PlayerType playerType = PlayerType.STREAM;
    /** The toast notification that shows action confirmations. */
    private Toast toast = null;
    /** The primary color for the theme. */
    private int primaryColor = -536870913;
    /** The secondary color for the theme. */
    private int secondaryColor = -536870913;
    /** Flag that indicates whether the audio service is bound. */
    private boolean serviceBound = false;
    /** Flag that indicates whether the audio service is in the process of being bound. */
    private boolean serviceBinding = false;

    /** Flag that tracks whether the playlist is expandable. */
    private boolean playlistExpandable;

    /** Whether the context menu offers setting a track as the ringtone. */
    private boolean ringtoneEnabled = true;
    /** Whether the context menu offers setting a track as the notification sound. */
    private boolean notificationEnabled = true;
    /** Whether the context menu offers setting a track as the alarm sound. */
    private boolean alarmEnabled = true;
    /** Whether the context menu offers sharing a track. */
    private boolean shareEnabled = true;

    /** True if we should show the share menu item, false if we hide it. */
    private boolean shareMenuVisible = true;
    /** Indicates whether the blink timer is in "on" phase. */
    private boolean blinkOn = false;
    /** The primary handler. */
    private final Handler handler = new Handler();
    /** The initial display rotation on launch */
    private int displayRotation = -1;
    /** Handler for scrolling seekbar. */
    private Runnable seekUpdater = new Runnable() {
        // Reschedules itself. Each run reads the service position, updates the bar and the label,
        // and posts itself again after 1000 ms only while the service reports playing, so the loop
        // ends by itself once playback stops or pauses, or once onStop sets seekBar to null.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    // -1 means the service has no position. The bar is still given -1, which
                    // ProgressBar clamps to its minimum, and the label is reset to 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    // Posting on the seek bar ties the next run to that view's message queue, and
                    // each run checks seekBar again before doing anything.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns the analytics event name.
     *
     * @return The event name.
     */
    private static String getAnalyticsEventName() {
        // Lower-cases the type and appends the suffix, producing "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Row taps go straight to playTrack. Negative positions are ignored, so an unbound row
     * reporting -1 starts nothing.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. The group id of each entry encodes the action (6
     * track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row
     * position, and onContextItemSelected reads both back. Without a playlist or for an invalid
     * index no entries are added at all.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu,
                                          final int position) {
        if (playlist != null) {
            boolean validPosition = playlist.isValidIndex(position);
            if (!validPosition) {
                return;
            }
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires isNotPhoneDevice, which is true when no
            // TelephonyManager exists or when it reports a phone type other than PHONE_TYPE_NONE.
            boolean canSetRingtone = isNotPhoneDevice();
            if (ringtoneEnabled && canSetRingtone) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This method is called by the UI when the user clicks something.
     *
     * @param view The View that was clicked.
     */
    @Override
    public void onClick(final View view) {
        // Dispatches the music-control buttons by view id. Transport actions reach the service
        // only as intents sent with startService to the service's own class, never through direct
        // method calls, except for setPlaylist before play.
        if (view != null) {
            int id = view.getId();
            // Play gives the whole playlist to the service and sends the play action with the
            // playlist's current index (0 when there is no playlist) and player type 0. While the
            // service reference is null, tapping play does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int extraPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioIntent
                            .putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", extraPosition);
                    audioIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop only send the matching action intent. Unlike prev and next, they
                // do not check whether this screen's playlist is the one the service holds.
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, stepping back is the service's job.
                // Otherwise only the local cursor moves and the list redraws to highlight the new
                // current row, without starting playback. Without any playlist an error toast is
                // shown.
                if (isPlaylistActive()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Mirrors prev: the service handles next when this playlist is active; otherwise
                // the local playlist advances with reason MANUAL and the list redraws.
                if (isPlaylistActive()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference, not the playlist field. Only SEQUENTIAL
                // turns shuffle on; any other saved value turns it off, and a toast confirms the
                // new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String s = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, s);
                } else {
                    String s = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, s);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast naming each
                // new mode. Example: a saved ONE_TRACK becomes ALL_TRACKS, announced with the
                // repeating_all_songs text.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String s = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, s);
                        break;
                    case ONE_TRACK:
                        s = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, s);
                        break;
                    case ALL_TRACKS:
                        s = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, s);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Gets the activity title for Analytics.
     *
     * @return The activity title for Analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio259610_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Indicates whether to apply a custom color to the status bar.
     *
     * @return True to apply a custom color to the status bar.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Indicates whether a Toolbar will be used for this Activity.
     *
     * @return A value of true indicates that a Toolbar will be used for this
     *         Activity.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Indicates whether this Activity is a detail view for a related parent
     * Activity.
     *
     * @return A value of true indicates that this Activity is a detail view.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Indicates whether it is possible to create an Intent to the parent
     * Activity.
     *
     * @return A value of true indicates that it is possible to create an Intent
     *         to the parent Activity.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing this activity and the string "material".
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Provides the class names of the parent Activities for this Activity.
     *
     * @return The parent class names for this Activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio259610_activity_title);
        // The controls start as a ViewStub, and inflating it replaces the stub with
        // R.layout.music_controls. This must happen before the findViewById calls below; otherwise
        // play, pause and the other buttons are not found and no listener is attached to them.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            // If inflation yields no view, the stub is hidden so that it takes no space.
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton are cached fields that updatePlayPauseButtons reads again
        // later. The prev, next, shuffle and repeat buttons are looked up here only to attach the
        // listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is dereferenced without a null check here, in playTrack and in several
        // handlers, so the audio_main layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never resize the list view itself, so it can
        // skip a full relayout when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        String statusString = null;
        // Only the -1 sentinel is replaced; a colour already set is kept.
        if (themeColor == -1) {
            themeColor = ColorUtils.getDefaultColor(this);
        }
        boolean gettingAudioInfo = false;
        // Restores the track-info dialog state, the title and the refresh flags that
        // onSaveInstanceState stored under the same keys. gettingAudioInfo becomes true when a
        // fetch was pending or the dialog was open, and it changes the max age used for the
        // playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one used in onSaveInstanceState character for character, or
            // the value comes back null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // onSaveInstanceState writes the parcelable only when it is non-null, so a missing
            // entry reads back as null here.
            gettingAudioInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusString = savedInstanceState.getString("StatusText");
            statusText = statusString;
            // Shows the restored title at once. setTrackTitleText also writes it back into
            // statusText.
            if (statusString != null) {
                setTrackTitleText(statusString);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every creation. updateRecyclerView and onServiceConnected act on it only when
        // it is true.
        pendingScrollToCurrent = false;
        // There are three paths. If no manager job is running and the playlist is expandable, the
        // saved playlist is requested from the manager. If no job is running and it is not
        // expandable, the playlist is built synchronously from resource arrays. If a job is
        // already running, this screen waits for its broadcast and shows the spinner when the job
        // is an expansion.
        if (!Audio259610_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio259610_track_types, R.array.Audio259610_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when the screen returns with a track-info fetch or dialog
                // in progress, and 86,400,000 ms otherwise, which is 24 hours. Example: rotating
                // with the track-info dialog open passes 0.
                long maxAgeMillis = (showingTrackInfo || gettingAudioInfo) ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // The builder chain: addTracks reads the files, titles, descriptions and types
                // arrays, and the result is tagged AUTOMATIC, given the saved shuffle and repeat
                // modes and this class's name as owner. build then produces the list that
                // updateRecyclerView shows immediately.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio259610/playlist_740839_633959_259610";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
                        R.array.Audio259610_track_files,
                        R.array.Audio259610_track_titles,
                        R.array.Audio259610_track_descriptions,
                        R.array.Audio259610_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateRecyclerView();
            }
        } else {
            // After recreation, the flags restored from the bundle stay as they are. Only a fresh
            // start recomputes expandability, and the refresh action is offered exactly when the
            // playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio259610_track_types, R.array.Audio259610_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner. A running load or save does not, and
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it again.
            if (Audio259610_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passes the ad container view to AdManager. onRestart later calls AdManager.refresh for
        // expandable playlists.
        LinearLayout adlayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adlayout);

        // Get initial display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation at creation in displayRotation. The field starts at -1 and keeps
        // that value when no display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply default theme colors
        applyThemeColors(-1);
    }

    /**
     * Applies the theme colors initially, or whenever there is a desire to
     * change them (such as when the theme changes).
     *
     * @param primaryColor The primary color for the current theme, or -1 to
     *                     take it from the toolbar theme.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 means the colour should be read from the toolbar theme. If the theme attribute
        // resolves to 0, primaryColor keeps its previous value, which at first is the field's
        // initial value. onToolbarSwatchReady calls this again with the toolbar's title colour.
        if (primaryColor == -1) {
            // Get the primary theme color from the toolbar_theme.
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.primaryColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
            }
        } else {
            // Get primary theme colors from the saved swatch.
            this.primaryColor = primaryColor;
        }

        // Get the secondary theme color from the toolbar_theme.
        secondaryColor = this.primaryColor;
        // The secondary colour starts equal to the primary and is replaced by
        // ThemeUtils.getSecondaryColor when a toolbar theme exists. It tints only the shuffle and
        // repeat indicators, while the primary colour tints play, pause, prev, next and the three
        // text views.
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId),
                    this.primaryColor);
        }
        // Each view is looked up and tested for null separately, so a control layout that lacks
        // some of these ids is still coloured as far as it goes.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        // Request code 50 is the code handleWriteSettingsPermission passes to
        // startActivityForResult. When the settings screen returns, the grant is checked again
        // with canWriteSettings instead of being read from resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // A request is waiting only when both pending fields differ from -1. The flow then
                // continues to the storage-permission step, which may finish at once or ask again.
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    // We were waiting on the permission request to complete.
                    handleStoragePermission(pendingType, pendingTrackIndex);
                }
            } else {
                // We requested but were not granted permission. Reset.
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Decodes the menu built in onCreateItemContextMenu: the item id is the row position and the
     * group id is the action. Every recognised group returns true, consuming the selection even
     * when its action is skipped because a feature is disabled or the playlist is missing. Unknown
     * groups fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Get the position of the item.
        int position = item.getItemId();
        // -1 is the item id an entry carries without an explicit id, so such items bypass the
        // switch and go to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone.
                    if (ringtoneEnabled) {
                        // Sound settings need two grants in turn: write-settings first, requested
                        // through the system screen when missing, then storage inside
                        // handleStoragePermission. The number passed (1, 2 or 3) becomes both the
                        // pending type and the permission request code.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            handleWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    // Notification sound.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            handleWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    // Alarm.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            handleWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case 4:
                    // Share.
                    if (shareEnabled) {
                        // shareIntent stays null on every error path, so only a successfully built
                        // text is shared.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // describeTrack returns an empty string when the item has neither
                                // a title nor a uri. The fallback is then the listening_to text
                                // filled with the name ColorUtils.getName returns for themeColor.
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    String appName = ColorUtils.getName(this, themeColor);
                                    shareText = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case 6:
                    // Track info.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.type.isLive();
                            // The item is stored for onPrepareDialog, and then progress dialog 3
                            // is shown; preparing that dialog is what starts the background fetch
                            // for this item.
                            pendingTrackItem = item1;
                            showDialog(3);
                        }
                    }
                    return true;

                case 11:
                    // Download this track and play it.
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(position);
                        // Only downloadable, non-live items are fetched. With the cache service
                        // bound, the download starts directly with the autoplay flag true.
                        // Otherwise the same request is sent as a DOWNLOAD intent that carries the
                        // uri and an autoplay extra.
                        if (item3 != null && item3.isDownloadable() && !item3.type.isLive()) {
                            if (audioCacheService != null) {
                                // Service is already running. Use it directly!
                                String pathName = item3.uri;
                                audioCacheService.startDownload(pathName, false, true);
                            } else {
                                // Can't use the service? Start the intent!
                                Intent cacheIntent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", item3.uri);
                                cacheIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case 12:
                    // Download this track.
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(position);
                        // Same as group 11, except that autoplay is false, both for the direct
                        // call and for the intent extra.
                        if (item3 != null && item3.isDownloadable() && !item3.type.isLive()) {
                            if (audioCacheService != null) {
                                // Service is already running. Use it directly!
                                String pathName = item3.uri;
                                audioCacheService.startDownload(pathName, false, false);
                            } else {
                                // Can't use the service? Start the intent!
                                Intent cacheIntent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", item3.uri);
                                cacheIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service. Unlike download and delete, there
                    // is no intent fallback, so nothing happens while the cache service is
                    // unavailable.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item3 = playlist.getItem(position);
                        if (item3 != null) {
                            audioCacheService.cancelDownload(item3.uri);
                        }
                    }
                    return true;
                case 14:
                    // Groups 14 and 15 both start the long-pressed row through playTrack, exactly
                    // as a tap does.
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause (16) and stop (17) act only when the service holds this playlist
                        // and the long-pressed row is its current track. For any other row,
                        // nothing is sent.
                        boolean actualPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (actualPlaylistActive && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService
                                    .getClass()));
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean actualPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (actualPlaylistActive && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    return true;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Rewinds a row. If it is the current track of the active playlist, the
                        // service also seeks to 0. In either case a bound cache service records
                        // progress 0 for the row's uri and the list redraws. Example: on an
                        // inactive row with no cache service nothing changes and the adapter is
                        // not notified.
                        boolean shouldUpdateAdapter = false;
                        boolean actualPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (actualPlaylistActive && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            shouldUpdateAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            shouldUpdateAdapter = true;
                        }
                        if (shouldUpdateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    // Delete cached file from storage.
                    if (playlist != null) {
                        // Deleting goes to the bound cache service directly when available, or
                        // otherwise as a DELETE intent carrying the uri. Both paths need a
                        // playlist item at that position.
                        AudioItem item3 = playlist.getItem(position);
                        if (item3 != null) {
                            if (audioCacheService != null) {
                                // Service is already running. Use it directly!
                                String fileName = item3.uri;
                                audioCacheService.deleteCachedFile(fileName);
                            } else {
                                // Can't use the service? Start the intent!
                                Intent cacheIntent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", item3.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * evaluated records whether this class consumed the item. When it stays false, the superclass
     * is asked, so the two shuffle entries, which act and then leave it false, also reach
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean evaluated = false;

        switch (item.getItemId()) {

            // Always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                evaluated = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion so that updateRecyclerView can
                // restore it when PLAYLIST_EXPANDED delivers the new list.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                evaluated = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat entries apply only when a playlist exists. The null text means no
                // toast, since the checked menu item already shows the choice.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    evaluated = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    evaluated = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    evaluated = true;
                }
                break;

            case R.id.share:
                // The share text is chosen by priority. First the service's now-playing text,
                // unless it is empty or the no_track placeholder, followed by the uri for remote
                // items. Next the local current item through describeTrack. Last, a generic
                // listening_to line. Example: now playing "Song" on a remote item with uri U gives
                // the listening_to text for "Song", then a space and U.
                String currentTrackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        currentTrackTitle = getString(R.string.listening_to,
                                nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // The uri of a remote item is appended even when the now-playing text was
                    // rejected, in which case the text is just the uri.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (currentTrackTitle.length() > 0) {
                            currentTrackTitle += " ";
                        }
                        currentTrackTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the service has no track. It uses the local playlist's
                    // current item if an index is set.
                    currentTrackTitle = describeTrack(playlist.getCurrentItem());
                }
                // An empty result from either branch falls back to the listening_to line with the
                // name ColorUtils.getName returns.
                if (currentTrackTitle.length() == 0) {
                    String appName = ColorUtils.getName(this, themeColor);
                    currentTrackTitle = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackTitle);
                startActivity(shareIntent);

                evaluated = true;
                break;

            // The shuffle entries apply with no toast and leave evaluated false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                evaluated = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                evaluated = false;
                break;

            // Stop is sent whenever the service reference exists, whichever playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                evaluated = true;
                break;

            default:
                break;
        }
        boolean retVal = evaluated;
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /** Save the current list position in preferences. */
    private void saveListPosition() {
        // Stores values in this activity's private preferences. The first fully visible row is
        // always stored, as 0 when none is fully visible, because the layout manager then returns
        // -1. With a playlist, its playback state name and current index are stored too.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // getPreferences is private to this activity, unlike the shared AudioActivity file
            // that holds the shuffle and repeat modes. updateRecyclerView reads listIndex back
            // from here.
            final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor ed = sharedPreferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        // Save player state.
                        ed.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        // Save track index.
                        ed.putInt("currentTrack", trackIndex);
                    }
                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh action continues.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Saves the list position each time the screen leaves the foreground. It also clears
     * configRetained, which onRetainCustomNonConfigurationInstance sets again when the framework
     * retains state across a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /** Loads the current playlist. */
    private void loadPlaylist(final long maxAgeMillis) {
        // Asks the playlist manager to load the JSON playlist file, passing the maximum acceptable
        // age. PlaylistManagerReceiver handles the results: PLAYLIST_LOADED installs the playlist,
        // and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
        Intent audioIntent = new Intent("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.action.LOAD",
                null, this, Audio259610_PlaylistManager.class);
        audioIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
                "Audio259610_playlist.json");
        // The max age must be sent as a long, matching the 0L and 86400000L literals the callers
        // pass.
        audioIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(audioIntent);
    }

    /**
     * Instructs the refresh menu item to show a progress.
     */
    private void startRefreshSpinner() {
        // The refresh menu item may not exist yet when a refresh starts. progressPending then
        // records the request, and onCreateOptionsMenu starts the spinner once it has found the
        // item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /** Instructs the refresh menu item to hide any showing progress. */
    void stopRefreshSpinner() {
        // Collapses the action view when the item exists and always clears progressPending, so a
        // deferred start cannot fire after the work has ended.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /** Requests that the playlist be expanded. */
    private void expandPlaylist() {
        // Registers a playlist built with this screen's key, modes and owner, but without adding
        // tracks, as the manager's current playlist. It then sends the four resource array ids and
        // the file name for the manager to expand and, per the SAVE_AFTER_EXPANDING extra, save.
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent audioIntent = new Intent("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio259610_PlaylistManager.class);
        // The key string must equal the one used in onCreate's non-expandable path, since both
        // build playlists for the same screen.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio259610/playlist_740839_633959_259610";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The static slot must be filled before startService, because the intent itself carries
        // only resource ids and flags, not the playlist.
        Audio259610_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        audioIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio259610_track_files);
        audioIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio259610_track_titles);
        audioIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio259610_track_descriptions);
        audioIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio259610_track_types);
        audioIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
                "Audio259610_playlist.json");
        audioIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(audioIntent);
        // Started after the intent is sent. If the menu item is not ready yet, the spinner is
        // deferred through progressPending.
        startRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return from the background. EXPANDED triggers
        // a new expansion, SAVED reloads the file with the 86,400,000 ms age limit, and any other
        // status leaves the current list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus initialStatus = Audio259610_PlaylistManager.getStatus(this);
            if (initialStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (initialStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state was retained across the configuration change before returning the
        // superclass's object unchanged.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is stored only when non-null, so after a restore gettingAudioInfo then
        // depends on showingTrackInfo alone.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The same odd key is read back in onCreate. Both places must change together.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's ScrollView, and only while the dialog
        // is showing. Otherwise no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu1) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu1);
        // When share is visible, it is forced into the action bar with the share icon. Otherwise
        // the entry is removed from the menu entirely.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu1.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu1.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists. Otherwise refreshMenuItem is
        // cleared so that the spinner helpers find no item and only toggle progressPending.
        if (needRefreshAction) {
            refreshMenuItem = menu1.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshMenuItem is
            // set. startRefreshSpinner then clears progressPending.
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu1.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu1, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bindService while one is still outstanding. onStop
        // unbinds whenever either flag is set and resets both.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.pelvario.chinesenew.yearsong.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when the field is null. onStop unregisters
        // and nulls all three, so every start registers a fresh set. The audio receiver takes
        // state, now-playing text, position, track and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // SetRingtoneService results arrive as RINGTONE_SET or ERROR broadcasts to this receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // The manager's five outcomes, loaded, not loaded, saved, expanded and error, all reach
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs immediately with whatever service reference exists. onServiceConnected runs it
        // again once the binding completes.
        bindSeekBar();
    }

    /**
     * Performs special handling when the Activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist through the manager unless a save or expansion is already running, so
        // a second job is not started on top of one in progress.
        if (playlistExpandable && !Audio259610_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        // Cancelling with true may interrupt doInBackground, which also checks isCancelled between
        // rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding covers both a completed and a pending binding. onServiceDisconnected is not
        // relied on to clear the flags.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Both views are dropped so that the next use looks them up again. With seekBar null, the
        // pending seekUpdater run stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressPending, so a spinner request does not survive into the next menu
        // creation.
        stopRefreshSpinner();
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running track-info task, drops the pending item and the service reference,
        // and stops the blink timer, so no callback or tick works on a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTask.stop();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatch, final int titleColor) {
        // -1 means no swatch, and the control background is then left as it is. Theme colours are
        // reapplied in every case with titleColor, which applyThemeColors also treats as "use the
        // toolbar theme" when it is -1.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the saved modes each time the menu is shown, so
        // changes made with the indicator buttons show up. Example: a saved ALL_TRACKS checks
        // repeat_mode_all.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                // Any saved shuffle mode other than SEQUENTIAL checks the "on" entry.
                int shuffleItemId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModeSubMenu.findItem(shuffleItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                // An unexpected repeat value falls back to checking the "off" entry.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatModeSubMenu.findItem(repeatItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Check to see if the current playlist is active. */
    private boolean isPlaylistActive() {
        // True only when the service reference exists and holds a playlist that isSamePlaylist
        // matches to this screen's. Prev and next use it to choose between commanding the service
        // and moving the local cursor, and the seek bar and broadcast handling use it as well.
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /** Loads the current shuffle mode. */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Reads PLAYLIST_MODE from the shared AudioActivity preferences, defaulting to
        // SEQUENTIAL's name. valueOf throws IllegalArgumentException if the stored string is not a
        // ShuffleMode name.
        Playlist.ShuffleMode result = null;
        final SharedPreferences sharedPreferences =
                getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String shuffleModeString = sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        // result is null only when getSharedPreferences returned null. Only then do the playlist,
        // the service and finally SEQUENTIAL act as fallbacks, in that order.
        if (result == null) {
            if (playlist != null) {
                // Use the playlist's shuffle mode.
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                // Use the audio service's shuffle mode.
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /** Loads the current repeat mode. */
    private Playlist.RepeatMode loadRepeatMode() {
        // Same scheme as loadShuffleMode, with the key REPEAT_MODE, the default OFF, and the same
        // fallback order when no preferences object is available.
        Playlist.RepeatMode result = null;
        final SharedPreferences sharedPreferences =
                getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String repeatModeString = sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (result == null) {
            if (playlist != null) {
                // Use the playlist's repeat mode.
                result = playlist.repeatMode;
            } else if (audioService != null) {
                // Use the audio service's repeat mode.
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /** Tests whether the app may modify system settings. */
    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no runtime write-settings grant, so the result stays true. From
        // API 23 on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /** Returns true unless the device reports that it has no phone radio. */
    private boolean isNotPhoneDevice() {
        // A missing TelephonyManager counts as true, as does any phone type other than
        // PHONE_TYPE_NONE. Only a device reporting PHONE_TYPE_NONE yields false, which hides the
        // ringtone entry and makes setTrackAs refuse a ringtone.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isNotPhoneDevice = telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isNotPhoneDevice;
    }

    /** Saves the current playlist state. */
    private void savePlaylistState() {
        // The intent carries only the file name. The playlist itself travels through the manager's
        // static current-playlist slot, set just before startService.
        Intent audioIntent = new Intent("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.action.SAVE", null,
                this, Audio259610_PlaylistManager.class);
        audioIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
                "Audio259610_playlist.json");
        // This may pass null if no playlist has been built or loaded yet.
        Audio259610_PlaylistManager.setCurrentPlaylist(playlist);
        startService(audioIntent);
    }

    /** Update the shuffle mode icon. */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            // SEQUENTIAL, and any other value except SHUFFLE, shows the shuffle icon in the
            // secondary colour. SHUFFLE keeps the current drawable and switches it to the primary
            // colour, so the tint alone marks shuffle as on.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // No drawable is set here. The icon from the layout or from an earlier SEQUENTIAL
                // call stays in place.
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Update the repeat mode icon. */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            // OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one
            // icon in the primary colour, and ALL_TRACKS the plain icon in the primary colour.
            // Unknown values look like OFF.
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Updates both the shuffle and repeat icons from the saved modes. */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Shows a short confirmation message.
     *
     * @param text description of new shuffle/repeat mode
     */
    private void showToast(String text) {
        // Empty or null text shows nothing. A single Toast is created lazily and reused, so a
        // quick series of mode changes updates one toast instead of creating a new one for each
        // message.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /** Set shuffle mode. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notifyText) {
        // Apply shuffle mode to playlist and service.
        if (playlist != null) {
            // The local playlist gets the mode first and is reshuffled only when shuffle is turned
            // on. Turning it off leaves the current order to the playlist's own handling of
            // SEQUENTIAL.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist gets the same mode. It is reshuffled separately only when there
        // is no local playlist or hasSameTracks reports different tracks, so when both hold the
        // same tracks only the local reshuffle above takes place.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // Update icons.
        updateShuffleIcon(shuffleMode);
        // Remember the shuffle mode preference.
        final SharedPreferences sharedPreferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                // Saved under PLAYLIST_MODE, the key that loadShuffleMode and onClick read. commit
                // makes the write synchronous.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        // Menu callers pass null, so only the indicator button shows a toast.
        if (notifyText != null && notifyText.length() > 0) {
            showToast(notifyText);
        }
    }

    /** Set repeat mode. */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notifyText) {
        // Apply repeat mode to service and playlist.
        if (audioService != null) {
            // Unlike shuffle, the service is told through its own setRepeatMode instead of by
            // editing its playlist. The local playlist field is set separately.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update icons.
        updateRepeatIcon(repeatMode);
        // Remember the repeat mode preference.
        final SharedPreferences sharedPreferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                // Saved under REPEAT_MODE for loadRepeatMode, which onClick and
                // onPrepareOptionsMenu use to read the current mode.
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (notifyText != null && notifyText.length() > 0) {
            showToast(notifyText);
        }
    }

    /**
     * Asks the user to allow modifying system settings.
     *
     * @param type  The request type.
     * @param index The selected item index.
     */
    private void handleWriteSettingsPermission(final int type, final int index) {
        // The pending fields are set before the dialog so that onActivityResult can resume the
        // request after the settings screen returns. Every path that does not open the settings
        // screen (negative button, any other button, dismissal with back) resets them to -1.
        pendingType = type;
        pendingTrackIndex = index;

        String title = getString(R.string.write_settings_permission_request);
        // The positive and negative buttons share the one listener, which tells them apart by
        // button id.
        showConfirmDialog(title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's page of the write-settings screen. The
                        // result arrives in onActivityResult under request code 50.
                        goToSettings.setData(Uri.parse("package:com.pelvario.chinesenew.yearsong"));
                        startActivityForResult(goToSettings, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // User cancelled the dialog
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Requests permission to write files if permission is needed, otherwise
     * executes the request.
     *
     * @param type  The request type.
     * @param index The selected item index.
     */
    private void handleStoragePermission(final int type, final int index) {
        // Records the pending request, then explains and requests WRITE_EXTERNAL_STORAGE, or
        // requests it directly, or, when it is already granted, sets the sound at once and clears
        // the pending state.
        pendingType = type;
        pendingTrackIndex = index;

        // Without the grant, the pending fields stay set until onRequestPermissionsResult or a
        // dialog button clears them.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears when the platform says a rationale should be shown,
            // which happens after an earlier denial. Otherwise the system prompt comes directly.
            // Either way the request code is the sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                showConfirmDialog(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType was set to type at the top of this method, so both
                                // request paths use the same code, 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio259610.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // User cancelled the dialog
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Maps the menu group numbers to RingtoneManager types: 1 to ringtone, 2 to
                // notification, 3 to alarm. Any other type sets nothing.
                case 1:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after the immediate path so that a later onActivityResult cannot repeat the
            // request.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Request codes 1 to 3 are the sound types from handleStoragePermission. On a grant, the
        // sound is set for pendingTrackIndex. Other codes go to the superclass.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, which the platform delivers for an interrupted
                // request, counts as a denial, as does a first result other than
                // PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after every result, whether granted, denied or belonging to
        // another request.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /** Shows a dialog with the specified confirmation message. */
    private void showConfirmDialog(final String title,
                                   final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener that tells them apart by button id. Dismissing with back
        // goes to the separate cancel listener, so callers must reset their state in both.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Set the audio item as the specified type of sound.
     *
     * @param position The item position of the audio item.
     * @param type     The type of sound (one of the RingtoneManager type constants: TYPE_RINGTONE,
     *                 TYPE_NOTIFICATION, TYPE_ALARM).
     */
    private void setTrackAs(final int position, final int type) {
        // Checks in order: external storage mounted, a playlist, a valid index with an item, not a
        // live stream, and for ringtones that isNotPhoneDevice holds. Each failure shows its own
        // toast. On success, SetRingtoneService receives the item, the playlist's folder and the
        // RingtoneManager type.
        String state = Environment.getExternalStorageState();
        AudioItem item = null;
        // MEDIA_MOUNTED is the only state accepted. A read-only mount or missing media shows the
        // no-external-storage message naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media.
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams cannot become a sound. The toast names the requested type
                    // through getSoundTypeName.
                    if (item.type.isLive()) {
                        String unableToSet = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, unableToSet,
                                Toast.LENGTH_LONG).show();
                    } else if (isNotPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Initiate the ringtone set request.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The service gets the folder together with the item, as the asset path in
                        // onPrepareDialog is also folder plus uri.
                        setRingtoneIntent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    } else {
                        // Reached only for TYPE_RINGTONE on a device where isNotPhoneDevice is
                        // false.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available.
            String unableToSet = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, unableToSet,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the error toasts. Every caller passes
     * one of the three types, because any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        String typeText;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeText = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeText = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeText = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeText;
    }

    /**
     * Binds the playlist to the list and restores the saved list position.
     */
    void updateRecyclerView() {
        // Creates the adapter on the first call, with this activity as its three listeners and
        // this screen's row layout. Later calls only swap the playlist into the existing adapter,
        // which keeps the listeners.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio259610));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls to the listIndex saved by saveListPosition, or to 0 if none was saved, so a
            // refresh or reload keeps the user's place.
            final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int index = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending first-track play runs only if the service is stopped, or paused on another
            // playlist, so an ongoing session of this playlist is not restarted. The flag is
            // cleared either way once the service is available.
            if (pendingScrollToCurrent && playlist != null && audioService != null) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(0);
                }
                pendingScrollToCurrent = false;
            }
        }
    }

    /**
     * Gives the service the playlist that was just loaded, keeping the track
     * the service is currently on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service on the track it is playing when a freshly loaded playlist replaces the
        // old one. The new list's current index is set to that track, found by position when the
        // old list still agrees and otherwise by item and then by uri. The new list then goes to
        // the service.
        if (audioService != null && newPlaylist != null) {
            Playlist actualPlaylist = audioService.getPlaylist();
            // When the service has no playlist, the index work is skipped and it is simply given
            // the new one below.
            if (actualPlaylist != null) {
                Playlist.verifyState();
                // When isEqualTo holds, the index search is skipped. When it does not and the
                // service holds a playlist that isSamePlaylist does not match to the new one, the
                // service is playing something else and the method returns without changing it.
                if (!actualPlaylist.isEqualTo(playlist)) {
                    if (!actualPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list is at index 4, holding X, and its current item
                    // is X, so index 4 is kept. If index 4 held Y, or the index was -1, X is
                    // looked up in the new list with indexOf, then by its uri.
                    int index = actualPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(actualPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the adapter and saved
                // state show playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 after every hand-over, as in the other places here that
            // give the service a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Play the audio Track matching the given playlist position. */
    private void playTrack(final int position) {
        // Moves the local cursor first, so the playlist handed to the service already points at
        // the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter, not from the playlist. Without an adapter, or with no
        // item at that position, nothing is sent.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
                ? (AudioItem) adapter.getItem(position)
                : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // The service receives the position both as the playlist's current index and as the
            // TRACK_INDEX extra.
            audioIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", position);
            startService(audioIntent);
            // Clearing trackTitleView makes the next bindSeekBar reload the title from the
            // service's now-playing text.
            trackTitleView = null;
            // If the service is not bound, for example after onServiceDisconnected, it is bound
            // again with the same intent and onServiceConnected refreshes the controls. Otherwise
            // the seek bar is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /** Rebinds the seek bar. */
    void bindSeekBar() {
        // Looked up again on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is live only when the service holds this screen's playlist. Otherwise it is
            // disabled, so dragging cannot seek a track from another playlist.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the service duration, so getPosition values and user progress
                    // share one scale with it.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // -1 again means no position; the bar shows 0 and the label 0:00.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int playbackTotal = audioService.getDuration();
                    if (playbackTotal != -1) {
                        setTotalTimeText(TimeFormatter.format(playbackTotal));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The once-per-second seekUpdater loop is started only while playing. A paused
                    // track shows a fixed position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is attached on each bind. Only user drags seek, and only while
                // this playlist is active. setProgress calls from seekUpdater and the receivers
                // arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // A drag still updates the time label when the playlist is inactive,
                        // although the bar is then disabled.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No op
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No op
                    }
                });
                // The play and pause buttons follow the same active-and-playing test.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When inactive, the buttons keep their previous visibility; only the bar is
                // disabled.
                seekBar.setEnabled(false);
            }
        }
    }

    /** Resets the seek bar and the current time text. */
    private void resetSeekBar() {
        // Looks the bar up when onStop has cleared it, so a Stopped broadcast can still zero it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /** Starts blinking the current time text. */
    private void startBlinking() {
        // blinkTask is set at construction and is never reassigned in this class. The null test
        // guards only against that changing.
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /** Stops blinking the current time text and leaves it visible. */
    private void stopBlinking() {
        // The timer is stopped and the label forced visible, so it does not stay hidden if the
        // timer stopped in its off phase. Both steps require currentTimeView to have been looked
        // up.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Shows or hides the Play/Pause button based on playback state. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the caller says playing and this screen's playlist is active. In
        // every other case play shows, so the two buttons never appear together.
        boolean isAudioServicePlayingCurrentPlaylist = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Callers pass true for Preparing, so pause appears as soon as a track starts loading.
            if (isAudioServicePlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isAudioServicePlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Set the current time text. */
    private void setCurrentTimeText(String text) {
        // The view is cached after the first successful lookup, and the blink timer relies on the
        // same field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Set the total time text. */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /** Set the track title text. */
    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** Tests whether the cached file for the given key exists on storage. */
    private boolean isCachedFileAvailable(String cacheKey) {
        // False without a cache service or with a null or empty key. Otherwise it checks that the
        // path the cache service maps the key to exists as a file.
        return audioCacheService != null && cacheKey != null && cacheKey.length() > 0
                && new File(audioCacheService.getPath(cacheKey)).exists();
    }

    /** A set-ringtone request service receiver. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The service receiver for notifications from the Audio playlist manager
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced. It is true when the service exists and
                // either has no playlist or holds the same playlist as the old one, and it decides
                // below whether the service is moved onto the new object.
                boolean serviceHasPlaylist = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes override whatever the loaded file carried, so the preferences
                // win over the file.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The loaded playlist is passed through the manager's static slot, not in the
                // broadcast. Null leaves the screen unchanged.
                Playlist loadedPlaylist = Audio259610_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist first aligns the new list's current index and state with
                    // the service, before updateRecyclerView draws it and savePlaylistState writes
                    // it back through the manager.
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    updateModeIcons();
                    savePlaylistState();
                    // A service with no playlist or the same one is handed the new object again,
                    // with startIndex reset.
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Update the seek bar after playlist is loaded.
                    bindSeekBar();
                    // After a reload, a paused service on this playlist makes the time label blink
                    // again.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to rebuilding the playlist from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Installs the playlist the same way as the loaded case, but without saving,
                // rebinding the seek bar or blinking. The spinner stops for every EXPANDED
                // broadcast, even when no playlist is available.
                boolean serviceHasPlaylist = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio259610_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    updateModeIcons();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped outside the null check so that the spinner cannot keep spinning after an
                // empty result.
                stopRefreshSpinner();
            } else if (!"com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here. SAVED needs no handling.
                String status = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name, or valueOf throws. Only
                    // ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The service receiver for notifications from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Loops through the items in the playlist and brings the cache status of
     * each in line with the files on storage and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio259610 activity;

        @Override
        protected final Object doInBackground(final Object[] objs) {
            // Runs off the UI thread and walks the playlist once, stopping early when cancelled,
            // to bring each cache entry in line with storage and playback. The Boolean result
            // tells onPostExecute whether to redraw. The activity field must be set before
            // execute, because it is dereferenced at once.
            boolean changed;
            // Without a playlist or a cache service there is nothing to compare, and the result is
            // false.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingAllowed();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When this playlist is not active, currentItem is AudioItem.empty() instead
                    // of the service's item, and the active checks below keep non-active rows out
                    // of the playing states.
                    boolean active = this.activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = active
                            ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // The loop also ends as soon as the task is cancelled, so onStop's cancel
                    // stops it between rows.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.contains(cacheKey)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(cacheKey);
                                // An entry marked downloaded is unmarked when caching is no longer
                                // allowed or its local file is missing.
                                if (cacheItem.downloaded
                                        && !(cachingEnabled && activity.isCachedFileAvailable(cacheKey))) {
                                    // The local file is gone or may no longer be kept.
                                    this.activity.audioCacheService.setDownloaded(cacheKey, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED entry starts downloading when auto-download is on and
                                // the item is downloadable and not live. Example: a queued podcast
                                // episode starts, while a queued live stream stays queued.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.startDownload(
                                                item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    // The item is no longer playing.
                                    activity.audioCacheService.setStatus(
                                            cacheKey, CacheItem.CacheState.STOPPED);
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the active current track becomes STOPPED.
                                    changed = true;
                                }
                            }
                            // The current row of the active playlist becomes STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves whatever state was set above.
                            if (active && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                cacheKey, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                cacheKey, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the downloaded flags are checked against caching
                    // policy and storage. No playback state is touched.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (this.activity.audioCacheService.contains(cacheKey)
                                    && this.activity.audioCacheService.getItem(cacheKey).downloaded
                                    && !(cachingEnabled && activity.isCachedFileAvailable(cacheKey))) {
                                this.activity.audioCacheService.setDownloaded(cacheKey, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // No playlist or cache service means no changes to report.
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The result is always the Boolean that doInBackground returned.
            Boolean changed = (Boolean) result;
            // Redraws only when the task was not cancelled, something changed, and the list still
            // exists.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** The service receiver for notifications from the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so state
            // changes from another playlist never touch these controls.
            if (isPlaylistActive()) {
                if ("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED".equals(action)) {
                    // The player-type extra is read but does not affect the handling.
                    String state = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.STATE");
                    intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name, since valueOf throws for
                    // anything else.
                    AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
                    switch (audioState) {
                        // Preparing shows the new now-playing title and the pause button, stops
                        // any blinking and resets the position display to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped zeroes the position, shows play and stops blinking. The title is
                        // blanked unless it is null or already shows no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        // Playing rebinds the seek bar, which sets the new duration and restarts
                        // the once-per-second updater.
                        case Playing:
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and starts the blinking label as the paused cue.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows can reflect the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A position broadcast moves the bar and label directly, which also covers
                        // seeks made elsewhere.
                        int index = intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(index);
                        setCurrentTimeText(TimeFormatter.format(index));
                    }
                } else if ("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes the no_track string. Non-empty text is blanked
                    // when the service has stopped and the title is neither null nor no_track, so
                    // a finished track's name does not linger.
                    String trackText = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.NOW_PLAYING_TEXT");
                    if (trackText != null && trackText.length() != 0) {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // Playback has stopped; clear the text instead of
                            // showing the last track.
                            trackText = "";
                        }
                    } else {
                        trackText = getString(R.string.no_track);
                    }
                    setTrackTitleText(trackText);
                } else if (!"com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED".equals(action)
                        && "com.pelvario.chinesenew.yearsong.broadcast.ERROR".equals(action)) {
                    // ERROR shows its message in the title line when one is supplied. A missing
                    // message leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Formats and returns the audio description (title with artist, album
     * and year, depending on what is available).
     *
     * @param audioItem The audio item.
     * @return A formatted track description.
     */
    private String describeTrack(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from the non-empty parts, appends the uri for
        // remote items, and falls back to the bare uri when there is no title. The result is
        // wrapped in listening_to. Example: title T, empty artist, album A and year Y give "T (A,
        // Y)" before wrapping.
        String track = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // Without a title only the uri is used, and the remote branch below is not reached, so
            // the uri appears only once.
            if (title == null || title.length() <= 0) {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    track = audioItem.uri;
                }
            } else {
                track = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one part exists, and the separators
                // appear only between parts that are present.
                if (useArtist || useAlbum || useYear) {
                    track += " (";
                    if (useArtist) {
                        track += artist;
                        if (useAlbum) {
                            track += ", " + album;
                        }
                        if (useYear) {
                            track += ", " + year;
                        }
                    } else if (useAlbum) {
                        track += album;
                        if (useYear) {
                            track += ", " + year;
                        }
                    } else if (useYear) {
                        track += year;
                    }
                    track += ")";
                }
                // For remote items the uri follows after a space, so shared text includes a link
                // to the stream.
                if (audioItem.isRemote()) {
                    int trackLength = track.length();
                    if (trackLength > 0) {
                        track += " ";
                    }
                    track += audioItem.uri;
                }
            }
        }
        // A non-empty track text is wrapped in the "listening to" format; an empty one is returned
        // as is, so the caller can fall back to its own text.
        return track.length() == 0 ? "" : getString(R.string.listening_to, track);
    }

    /**
     * Displays information about an audio track.
     *
     * @param item      the audio item
     * @param trackInfo the retrieved stream info, or null
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Clears the task and pending item at once, then posts the dialog work to handler, which
        // was created with the activity, so removeDialog and showDialog run on the main thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(3);
                    // The platform line separator joins the title and the status lines.
                    String cr = System.getProperty("line.separator");
                    // Null or empty info shows only the item's title. Otherwise the song title
                    // follows after a blank line, and a stream status block is built with lines
                    // for online or offline, listeners, peak, maximum and bitrate.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Display Shoutcast info.
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song "Hit" give "Radio", two line
                            // separators, then "Hit".
                            trackInfoTitle = item.title + cr + cr + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        // Any nonzero status counts as online.
                        if (trackInfo.status != 0) {
                            trackInfoShoutcast += getString(R.string.metadata_status_online);
                        } else {
                            trackInfoShoutcast += getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast += cr;
                        trackInfoShoutcast += getString(
                                R.string.metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners);
                        trackInfoShoutcast += cr;
                        trackInfoShoutcast += getString(
                                R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        trackInfoShoutcast += cr;
                        trackInfoShoutcast += getString(
                                R.string.metadata_max_listeners, trackInfo.maxListeners);
                        trackInfoShoutcast += cr;
                        trackInfoShoutcast += getString(
                                R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those sections. The description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills
                    // dialog 2 only while it is true. The scroll offset is reset for the new
                    // content.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Test whether the given ICY metadata HTML string differs from the last
     * one that could not be used.
     *
     * @return True if we should attempt to retrieve ICY metadata HTML again.
     */
    private boolean isNewTrackInfoHtml(final String htmlString) {
        // False for null, or when the string equals the last rejected one. lastBadHtml is
        // volatile, so a value written on another thread is seen here.
        boolean result = htmlString != null && !htmlString.equals(lastBadHtml);
        return result;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog2;
        // Dialog 2 is the track-info dialog built around audio_track_info, and dialog 3 is the
        // indeterminate progress dialog shown while info is fetched. Other ids go to the
        // superclass.
        switch (id) {
            case 2: // Track Info Dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept in a field because onPrepareDialog and onSaveInstanceState
                // read its children. A managed dialog is created once and refilled on each
                // showing.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface arg0, final int arg1) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog2 = trackInfoDialog;
                break;
            case 3:
                // Progress dialog while track info is retrieved.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog2 = progressDialog;
                progressDialog.setMessage(
                        this.getString(R.string.getting_track_info));
                // Indeterminate, since the fetch reports no progress.
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, clears the pending item and
                // removes the managed dialog, so the next showDialog(3) creates a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
                dialog2 = super.onCreateDialog(id);
                break;
        }
        return dialog2;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs before every showing of a managed dialog. For 2 it fills the views from the
        // trackInfo fields; for 3 it starts the fetch for pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The views are filled only while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Each section follows one rule: its heading, divider and text are shown with
                    // the value when the value is non-empty, and all three are hidden otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post so that it runs after the new
                            // text is laid out. Scrolling before layout has no content height to
                            // move into.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // There are three fetch routes. A live stream gets an AudioLoader for its metadata
                // unless its uri matches lastBadHtml, in which case empty info is shown at once.
                // An asset is opened and read by AssetTrackInfoTask. Any other item goes to
                // FileInfoTask with its uri.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewTrackInfoHtml(item.uri)) {
                            // Launch a new AsyncTask to get the ICY metadata.
                            pendingTrackItem = item;
                            // The callback receives this activity and the item, and completion
                            // returns through showTrackInfo.
                            AudioLoader task = new AudioLoader(new Audio259610LoadCallbackImpl(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Not streaming; just get track info.
                        pendingTrackItem = item;
                        // One listener serves both the asset and the file task, so both report
                        // back the same way.
                        Audio259610TrackInfoReadyListener listener = new Audio259610TrackInfoReadyListener(this, item);

                        if (item.isAsset()) {
                            // Asset file: use specialized task.
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTrackInfoTask;
                            try {
                                String trackPathName = item.uri;
                                String audioAssetFolder = playlist != null ? playlist.folder : null;
                                // The asset path is the folder, a slash and the uri when the
                                // playlist has a non-empty folder. Example: folder "audio" and uri
                                // "a.mp3" open "audio/a.mp3".
                                if (audioAssetFolder != null && !"".equals(audioAssetFolder)) {
                                    trackPathName = audioAssetFolder + "/" + trackPathName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(trackPathName);
                                assetTrackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show the dialog with default info.
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items pass their uri as the path that FileInfoTask reads.
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            String songPathName = item.uri;

                            task.execute(new String[]{songPathName});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed on the next main-thread
                    // turn, since it cannot be removed while it is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // No media. Dismiss the dialog.
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }
}
