/*
 * An Android screen that lists a playlist of audio tracks, drives playback through a bound
 * AudioService, and offers per-track actions from a context menu. The playlist is built straight
 * from four resource arrays, or, when Playlist.isExpandable says so, loaded or expanded by the
 * Audio259621_PlaylistManager service. It then arrives as a broadcast in PlaylistManagerReceiver
 * and is pushed both to the list adapter (refreshList) and to the service (syncServicePlaylist or
 * setPlaylist). Playback changes flow back through AudioServiceReceiver broadcasts and the
 * once-a-second progressUpdater poll. Shuffle and repeat modes persist in one shared preferences
 * file, read back by getShuffleMode and getRepeatMode. onStart binds the service and registers the
 * receivers, and onStop undoes both in the same pairs.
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
 * Three listener roles meet here: onClick handles the control bar buttons, onItemClick handles a
 * tap on a list row, and onCreateItemContextMenu builds the long-press menu that
 * onContextItemSelected later acts on.
 */
public class Audio259621 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean sActive = true;
    /**
     * Static, so every instance of this screen shares one helper; its only use here is
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set only by onToolbarSwatchReady when it receives a color other than -1, and used there to
     * paint the music_controls background.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state, and the Stopped
     * and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether
     * to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheConnection; cacheService itself stays null until that
     * connection reports, and several context actions then fall back to sending intents to
     * AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop, so a running pass stops between tracks when the screen
     * leaves view.
     */
    private CacheCleanupTask cleanupTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and read by onPrepareDialog and
     * onSaveInstanceState; it is null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, captured in onSaveInstanceState while the dialog
     * shows and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold what dialog 2 displays; they are filled either by showTrackInfo
     * or by the file info listener in onPrepareDialog, and saved and restored so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; it is non-null while progress dialog 3 is the step
     * in hand, and is parcelled under "GettingTrackInfo" so a recreated screen restarts the
     * lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isDifferentFromLastHtml: a live item whose uri equals this value skips the
     * network lookup and shows empty info. Being volatile, a write from another thread is seen by
     * the main thread. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * When true, the playlist comes from the manager service (load or expand), onStop saves it,
     * onRestart reloads it, and the refresh action is offered.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0; both clear it
     * afterwards. onCreate resets it to false on every creation.
     */
    private boolean pendingPlaylistSync;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action; it is null until onCreateOptionsMenu runs, or when that method removes
     * the action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh action existed, so onCreateOptionsMenu
     * can start it later; it is also saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinnerPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu; onCreate sets
     * it from the playlist's expandability.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be on screen; the dialog's OK and cancel listeners clear it, and
     * onCreate turns a restored true into a fresh load with max age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheSyncTask;
    /**
     * The view references below are looked up lazily; onStop nulls seekBar and trackTitleView so
     * the next access finds the views again, and a null trackTitleView also makes updateSeekBar
     * re-read the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet chosen; onCreate replaces it with ColorUtils.getDefaultColor, and the share
     * actions pass it to ColorUtils.getName for their default text.
     */
    int stationId = -1;
    /**
     * Request code 1, 2 or 3 waiting for a permission or settings result; -1 means nothing is
     * waiting.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, holds the playlist index of the item to set as a sound, stored by
     * requestStorageAndSet and requestWriteSettings and later passed to setAsSound; -1 means none.
     */
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors: accentColor paints the play controls and
     * active indicators, tintColor the inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound becomes true only when playerConnection reports; serviceStartRequested marks a
     * bind already issued. onStop unbinds when either is set, so a bind still in flight is also
     * undone.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu forces the share item onto the toolbar; otherwise it removes
     * the item.
     */
    private boolean showShareAction = true;
    /**
     * Toggled on each blink tick; the label is shown on ticks where it was false and hidden on the
     * others.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted by background
     * lookups run UI work, such as dialogs and toasts, on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Receives the AudioService connection. It reconciles the service's playlist with this
     * screen's, and refreshes the seek bar and mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose service field holds a reference; get() yields
            // the running AudioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Called before the pause check, so the seek bar, times and play/pause buttons already
            // reflect the service when blinking starts.
            updateSeekBar();
            // A paused service makes the elapsed-time label blink until a Playing, Preparing or
            // Stopped broadcast stops it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                // This local shadows the field and holds the service's playlist; the field is
                // reached as Audio259621.this.playlist.
                Playlist playlist = audioService.getPlaylist();

                // An empty service gets this screen's playlist without auto play, so connecting
                // never starts sound by itself.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio259621.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio259621.this.playlist.isSamePlaylist(playlist)) {
                    Audio259621.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A sync requested before the service connected starts track 0 now.
                if (pendingPlaylistSync) {
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }
            }

            // Indicators are drawn from the saved preferences, not from the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, its reference is stored and its cache is loaded from
     * "Audio259621_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio259621_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Disconnecting also forgets cacheSyncTask.
            cacheSyncTask = null;
        }
    };
    /**
     * Blinks the elapsed-time label by alternating its visibility on each tick. It is started when
     * playback is paused and stopped when playback plays, prepares or stops, and in onDestroy.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    // The label keeps its space while it is hidden, so the
                    // controls do not shift as it blinks.
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible ? true : false;
            }
        }
    });
    /**
     * Polls the service position and updates the seek bar and elapsed-time label. It reschedules
     * itself every 1000 ms only while isPlaying is true, so polling ends on its own once playback
     * pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" rather than formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the next poll on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title "T", album "A" and year "Y" give "T (A, Y)",
     * followed by " " and the uri when the item has a shareable uri. With no title, the uri alone
     * is used without the details. A null item gives an empty description, returned without the
     * listening-to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            description = item.title;
            // An empty title falls back to the uri alone. That branch adds no details and no
            // second uri, even for a remote item.
            if (description == null || description.length() <= 0) {
                description = item.uri;
                if (description == null || description.length() <= 0) {
                    description = "";
                } else {
                    description = item.uri;
                }
            } else {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in the order album, artist, year, skipping empty
                // ones; for example title "T", artist "B" and year "Y" with no album give "T (B,
                // Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                // Only remote items get the uri appended; for a local item, title "T" with no
                // details gives just "T".
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            }
        }

        // An empty result is returned as "" so callers can substitute their own default text.
        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    /**
     * Sets the chosen item as a ringtone (request 1), notification sound (2) or alarm (3), mapped
     * to setAsSound types 1, 2 and 4. The request and index are stored first. If storage
     * permission is granted, the sound is set at once and the state cleared. Otherwise a rationale
     * dialog or a direct system request follows, and onRequestPermissionsResult finishes the job
     * with the stored index.
     */
    private void requestStorageAndSet(int permissionRequest, final int index) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionType = index;
        // Any result but PERMISSION_GRANTED starts a permission request,
        // and the pending request and item stored above are used again when the result arrives.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    // Only the positive button goes on to the system request.
                                    // Every other outcome clears the pending state.
                                    case DialogInterface.BUTTON_POSITIVE :
                                        // Uses the field rather than the parameter; it still holds
                                        // permissionRequest because only the other branches clear
                                        // it.
                                        ActivityCompat.requestPermissions(
                                                Audio259621.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        break;
                                    default :
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    // -2 is the value of DialogInterface.BUTTON_NEGATIVE, the
                                    // Cancel button set up by showPermissionDialog; it clears the
                                    // state just as the default branch does.
                                    case -2 :
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // The request code is permissionRequest itself, so onRequestPermissionsResult can
                // tell which sound type to set.
                ActivityCompat.requestPermissions(
                        this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
            }
        } else {
            // Type 4, not 3, is the alarm value that getSoundTypeName and the ringtone service
            // expect; any other request code sets nothing.
            switch (permissionRequest) {
                case 1 :
                    setAsSound(index, 1);
                    break;
                case 2 :
                    setAsSound(index, 2);
                    break;
                case 3 :
                    setAsSound(index, 4);
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file
     * "Audio259621_playlist.json", giving maxAge in milliseconds. The outcome returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver expands the
     * playlist from resources on the latter.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.action.LOAD", null, this,
                Audio259621_PlaylistManager.class);
        intent.putExtra(
                "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259621_playlist.json");
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream and shows dialog 2. Task state is cleared at
     * once, on whatever thread calls this, while all UI work is posted to handler so it runs on
     * the thread that owns the views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and discards progress dialog 3, so a later showDialog(3) builds a
                    // new one.
                    removeDialog(3);
                    // The check against TrackInfo2.empty() is by reference, so passing that exact
                    // object, as onPrepareDialog does for a known bad uri, takes the plain-title
                    // branch.
                    if (result != null && result != TrackInfo2.empty()) {
                        String suffix = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Puts the song title after a blank line; for example item "Radio" and
                            // song "Tune" give "Radio", two line separators, then "Tune".
                            trackInfoTitle = item.title + suffix + suffix + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 picks the offline text, any other value the online text;
                        // listener counts and bitrate follow, one per line.
                        trackInfoShoutcast = (result.status != 0
                                                     ? getString(R.string.metadata_status_online)
                                                     : getString(R.string.metadata_status_offline))
                                + suffix
                                + getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) + suffix
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + suffix
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + suffix
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides their rows for a
                    // stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog(2) runs onCreateDialog; every show runs
                    // onPrepareDialog, which copies these fields into the views.
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button already has and only recolors it with
     * accentColor; SEQUENTIAL and any other mode reset the shuffle icon and tint it with
     * tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL :
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE :
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode in four places in turn: the local playlist, the service's playlist,
     * the indicator, and the preferences file. A non-empty message is then toasted; the menu
     * callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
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

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        // The file name "com.pelvario.chinesenew.yearsong.AudioActivity" must match the one in
        // getShuffleMode and getRepeatMode, or the saved mode will not be read back.
        SharedPreferences preferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so getShuffleMode reads the new value straight
                // away. The file name must match the one used by the getters.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF :
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK :
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS :
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The filter applied here is replaced by the accentColor filter on the next
                    // line.
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator, commits the
     * mode to preferences under "REPEAT_MODE", then toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the button argument. Dismissing
     * with back or an outside touch reaches only cancelListener, so both paths must clear pending
     * state.
     */
    private void showPermissionDialog(
            String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Always returns "audio_event", since "Audio".toLowerCase() is "audio".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service is on this screen's
     * playlist; a service playing some other playlist still leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean onCurrentPlaylist = isPlaying && isServiceOnCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (onCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (onCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri gives false, as does one equal to lastBadHtml; any other uri gives true, which
     * makes onPrepareDialog start a network lookup.
     */
    private boolean isDifferentFromLastHtml(String trackHtml) {
        boolean result = false;
        if (trackHtml != null && !trackHtml.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * Asks for the write-settings permission the sound actions need. It stores the request and
     * index, then shows a dialog whose OK opens the system screen for this package with request
     * code 50. onActivityResult rechecks and continues with the stored values.
     */
    private void requestWriteSettings(int permissionRequest, final int index) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionType = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE :
                                Intent intent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The "package:" uri makes the settings screen open for this app
                                // only.
                                intent.setData(Uri.parse("package:com.pelvario.chinesenew.yearsong"));
                                startActivityForResult(intent, 50);
                                break;
                            default :
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            case -2 :
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    // Hands the given playlist to the service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // When the service's playlist equals the old local one, no index mapping is
                // needed, and only the playback state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding some other playlist is left alone, and the new playlist is
                    // not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when it points at the item the service is
                    // actually playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by uri. For example, a service at index
                    // 3 playing item X, with X at position 5 in the new list, yields 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentPlaying = audioService.getCurrentItem();
                        if (currentPlaying != null) {
                            trackIndex = newPlaylist.indexOf(currentPlaying);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentPlaying.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes the service's playback state, so the list draws play and
                // pause marks correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached whether or not the service had a playlist, except for the early return
            // above; startIndex is reset to 0 with each hand-over, as the other callers of
            // setPlaylist also do.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are dropped. The Toast is made once with empty text and then
     * refilled, so successive messages replace each other.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up only when the cached reference is null, and a missing view leaves the
     * text unset.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Works out accentColor and tintColor, then paints the play, pause, previous and next buttons,
     * the title and both time labels in accent, and the shuffle and repeat indicators in tint. A
     * toolbarTextColor of -1 takes the accent from the theme's toolbar style. Without a
     * toolbar_theme attribute, the earlier accentColor is kept, and tintColor equals accentColor.
     */
    private void applyThemeColors(int toolbarTextColor) {
        View view;
        int toolbarThemeResId;
        if (toolbarTextColor == -1) {
            toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.accentColor = ThemeUtils.getStyleColor(
                        ThemeUtils.getThemeStyle(this, toolbarThemeResId));
            }
        } else {
            this.accentColor = toolbarTextColor;
        }

        this.tintColor = this.accentColor;
        toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            // The secondary color is taken from the same toolbar style, with accentColor passed as
            // the second argument.
            this.tintColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemeStyle(this, toolbarThemeResId), this.accentColor);
        }

        view = findViewById(R.id.play);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.track_title);
        if (view != null) {
            ((TextView) view).setTextColor(this.accentColor);
        }

        view = findViewById(R.id.time_current);
        if (view != null) {
            ((TextView) view).setTextColor(this.accentColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            ((TextView) view).setTextColor(this.accentColor);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid and its item present, that the item is not live, and, for a ringtone (type
     * 1), that the device is phone capable. Each failure shows its own long toast. On success
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // getSoundTypeName throws IllegalArgumentException unless ringtoneType is
                        // 1, 2 or 4, so callers must pass one of those.
                        Toast.makeText(
                                     this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                     Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhoneCapable() && ringtoneType == 1) {
                        Toast.makeText(
                                     this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra(
                                "com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                         this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                         Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The view is looked up only when the cached reference is null. The reference is kept across
     * onStop, unlike seekBar and trackTitleView.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Starts playback at trackIndex. It moves the local current index first, reads the item
     * through the adapter, hands the playlist to the service without auto play, and sends a play
     * intent with TRACK_INDEX. When the service is not yet connected, only the local index moves.
     * recyclerView must already be set, as onCreate does.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The service is started before it is bound, so it keeps running after onStop unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view makes updateSeekBar fetch the now-playing text again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                // A bind is issued only when none is connected; the flag stops onStart from
                // issuing a second one.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps 1 to the ringtone string, 2 to notification sound and 4 to alarm sound; any other value
     * throws.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case 1 :
                soundTypeName = getString(R.string.ringtone);
                break;
            case 2 :
                soundTypeName = getString(R.string.notification_sound);
                break;
            case 4 :
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * The text is recorded in statusText before any view lookup, so it is kept for the instance
     * state and the stop checks even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager service. An empty playlist carrying
     * the key, saved modes and owner class is set as the manager's current one. Then an EXPAND
     * intent names the four resource arrays and the save file, with saving after expansion turned
     * on. The result arrives as PLAYLIST_EXPANDED, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio259621_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio259621/playlist_740839_633959_259621";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio259621_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio259621_track_files);
        intent.putExtra(
                "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio259621_track_titles);
        intent.putExtra(
                "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio259621_track_descriptions);
        intent.putExtra(
                "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio259621_track_types);
        intent.putExtra(
                "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
                "Audio259621_playlist.json");
        intent.putExtra(
                "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * On its first call, refreshList creates the adapter; later calls only swap in the current
     * playlist. It then scrolls to the row saved under "listIndex", defaulting to 0, and handles a
     * pending sync. It does nothing while recyclerView is null.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio259621));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences(0) is this activity's private preferences file, the same one
            // savePosition writes.
            SharedPreferences preferences = getPreferences(0);
            int index;
            if (preferences != null) {
                index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingPlaylistSync && playlist != null && audioService != null) {
                boolean onServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !onServicePlaylist): a stopped service
                // always starts track 0, a paused one only when it holds another playlist, and a
                // playing one never.
                if (audioService.isStopped() || audioService.isPaused() && !onServicePlaylist) {
                    playTrackAt(0);
                }

                pendingPlaylistSync = false;
            }
        }
    }

    /**
     * Reads "REPEAT_MODE" with default OFF. valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode. The fallbacks to the playlist, the service and OFF apply only
     * when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern for "PLAYLIST_MODE" with default SEQUENTIAL. An unknown stored name throws, and
     * the fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1). With a playlist
     * present, it also saves the playback state name and current index. It writes nothing when
     * layoutManager is null.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so refreshList in a later onCreate sees the
                    // saved row.
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either side is missing. It gates seeking, the play/pause state, previous/next
     * routing and every AudioServiceReceiver broadcast.
     */
    private boolean isServiceOnCurrentPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Below API level 23 there is no runtime write-settings permission, so the check is
        // skipped.
        return (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this));
    }

    /**
     * A device without a telephony service object still counts as phone capable.
     */
    private boolean isPhoneCapable() {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item (menu not built
     * yet, or refresh removed), the request is only remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    /**
     * Clears the pending flag even when there is no item, so a later menu build does not start a
     * spinner.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinnerPending = false;
    }

    /**
     * Always looks the seek bar up again, then enables it only when the service is on this
     * screen's playlist. If so, it sets the maximum, position and both time labels, polls while
     * playing, installs the seek listener and updates play/pause. Otherwise the bar is disabled
     * and left as it was.
     */
    void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServiceOnCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the duration in the same units that getPosition and seekTo
                    // use, so progress values pass straight to the service.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 from getPosition or getDuration means no value and is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                            SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the progress changes made in code, so only drags
                        // seek the service. The time label follows the drag even when the service
                        // holds another playlist.
                        if (fromUser && audioService != null) {
                            if (isServiceOnCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null here, because the branch was entered only through
                // isServiceOnCurrentPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write "Audio259621_playlist.json".
     * The PLAYLIST_SAVED broadcast that follows is ignored by PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.action.SAVE", null, this,
                Audio259621_PlaylistManager.class);
        intent.putExtra(
                "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259621_playlist.json");
        Audio259621_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes are ignored. The analytics helpers are called only for their return values,
     * which are discarded.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            Audio259621.getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share). Its item id carries the playlist index, which onContextItemSelected reads back. The
     * ringtone entry also requires isPhoneCapable, and track info appears only when the item
     * exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem audioItem = playlist.getItem(itemId);
            String title;
            if (audioItem != null) {
                title = audioItem.title;
                menu.setHeaderTitle(title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio259621_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        // Delegates to the shared helper with the style name "material".
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettings. If writing is now
     * allowed and a request is stored, the flow resumes through requestStorageAndSet, which may
     * still ask for storage; otherwise the stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStorageAndSet(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar. Play hands the playlist to the service and plays the local current
     * index. Pause and stop send service actions. Previous and next go to the service only when it
     * holds this playlist, and otherwise just move the local index without playing. The shuffle
     * and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play, pause and stop do nothing until the service has connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        // The index sent is whatever the local playlist reports as current, 0 when
                        // there is no playlist.
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio259621.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // With no service on this playlist, only the highlighted row moves; the
                    // adapter redraw shows the new current track.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than
                // SEQUENTIAL counts as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
                // change.
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * Acts on a context menu choice. The group id selects the action and the item id is the
     * playlist index. Handled groups return true even when their guards skip the work. Unknown
     * groups, and item id -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1 :
                    if (ringtoneMenuEnabled) {
                        // Write-settings comes first; only once it is allowed does the storage
                        // permission step run, inside requestStorageAndSet.
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2 :
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3 :
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4 :
                    if (shareMenuEnabled) {
                        Intent sharingIntent = null;
                        String text = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                text = describeItem(audioItem);
                                // An item without title or uri gets the default "listening to"
                                // text built from the name for stationId.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ColorUtils.getName(this, stationId));
                                }

                                sharingIntent = new Intent("android.intent.action.SEND");
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(
                                             this, R.string.error_could_not_get_selected_item,
                                             Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                case 6 :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Showing dialog 3 runs onPrepareDialog, which starts the lookup for
                            // pendingTrackItem.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11 :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Downloads need a downloadable, non-live item. Group 11 asks for playback
                        // after download: the third startDownload argument is true, matching the
                        // AUTOPLAY extra in the fallback intent.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    // Without a connected cache service, the request is sent as an
                                    // intent to AudioCacheService instead.
                                    Intent intent = new Intent(
                                            "com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.pelvario.chinesenew.yearsong.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                Audio259621.getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Group 12 is the same download path with auto play off in both branches.
                case 12 :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.pelvario.chinesenew.yearsong.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13 :
                    // Cancelling needs the connected cache service; there is no intent fallback
                    // here.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14 :
                    // Groups 14 and 15 both play the chosen index.
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15 :
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16 :
                    // Pause (16) and stop (17) act only when the service holds this playlist and
                    // the chosen row is its current track; any other row is ignored.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17 :
                    if (audioService != null && playlist != null) {
                        if (!playlist.isSamePlaylist(audioService.getPlaylist())
                                || !playlist.isCurrentIndex(itemId)) {
                            // This break leaves the switch, so the choice still reports as
                            // handled.
                            break;
                        }

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Restart (18) seeks the current track to 0 and resets its saved cache progress.
                // For any other row, only the cache progress is reset, and only if the cache
                // service is connected. The list is redrawn when either happened.
                case 18 :
                    if (audioService != null && playlist != null) {
                        boolean currentChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            currentChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            currentChanged = true;
                        }

                        if (currentChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19 :
                    // Delete (19) removes the cached file directly when the cache service is
                    // connected, and otherwise through a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.pelvario.chinesenew.yearsong.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default :
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Sets up the control bar and list, restores track info and menu state, then obtains the
     * playlist. When the manager is idle, an expandable playlist is loaded and any other is built
     * straight from the resource arrays. When the manager is busy, this waits for its broadcast.
     * Volume keys, ads, display rotation and theme colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio259621_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id.
            viewStub.setInflatedId(View.NO_ID);
            // When inflation yields nothing, the stub is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without null checks here and in later handlers, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = ColorUtils.getDefaultColor(this);
        }

        // restoringTrackInfo is true when dialog 2 was showing or a lookup was in flight; either
        // case shortens the load age below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            restoringTrackInfo = wasShowingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinnerPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistSync = false;
        // While the manager is loading or expanding, starting another job is skipped; the running
        // job's broadcast will deliver the playlist.
        if (!Audio259621_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable =
                    Playlist.isExpandable(this, R.array.Audio259621_track_types, R.array.Audio259621_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; with the track info dialog showing or being restored, 0
                // is passed instead.
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four arrays with the
                // saved modes and shown right away, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio259621/playlist_740839_633959_259621";
                builder =
                        builder.addTracks(this, R.array.Audio259621_track_files, R.array.Audio259621_track_titles,
                                R.array.Audio259621_track_descriptions, R.array.Audio259621_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // A fresh start while the manager is busy still works out expandability for the
            // refresh action; a restored state already carries it.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio259621_track_types,
                        R.array.Audio259621_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio259621_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adContent);
        // "window" is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 picks colors from the theme; onToolbarSwatchReady may repaint with toolbar-derived
        // colors later.
        applyThemeColors(-1);
    }

    /**
     * Uses the managed dialog API: each id is built here once and reused until removeDialog. Id 2
     * is the track info dialog, whose inflated view is kept in trackInfoView. Id 3 is the
     * indeterminate progress dialog shown during a lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        Dialog result;
        switch (id) {
            case 2 :
                trackInfoView = LayoutInflater.from(this)
                                        .inflate(R.layout.audio_track_info, null);
                result = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3 :
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a lookup runs stops the task, forgets the item and
                        // discards the dialog; without a task nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            default :
                result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * Forces share onto the toolbar with its icon when showShareAction is set. The refresh action
     * is kept only when needRefreshAction is true, and a spinner request made before the menu
     * existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant takes the inflater and menu, and false as a third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any lookup, stops blinking and drops the service reference. Unbinding and
     * unregistering already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        if (blinkController != null) {
            blinkController.stop();
        }

        audioService = null;
    }

    /**
     * goto_current_track always answers with the no_current_track toast. Refresh saves the scroll
     * position before expanding. The repeat items need a playlist. Share builds text from the
     * service's now-playing track, else the playlist's current item, else the default. The shuffle
     * items keep handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.refresh :
                savePosition();
                expandPlaylist();
                Audio259621.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share :
                String text = "";
                // The now-playing text is used only when it is not the no_track string. A remote
                // item's uri follows after a space, for example "listening to" text plus " " plus
                // the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getName(this, stationId));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop :
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default :
                handled = false;
                break;
        }

        // The superclass is consulted only for items this method left unhandled.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here, not in onStop, means the list position is stored whenever another window
        // covers the screen.
        savePosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, copies the stored fields into the views: the title, with a fallback, and, for
     * artist, album, year, trackInfoShoutcast and description, the heading, rule and text shown
     * only when the value is non-empty. For dialog 3, starts the lookup for pendingTrackItem, or
     * reports failure when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the dialog's view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View textView = trackInfoView.findViewById(R.id.artist_heading);
                View view = trackInfoView.findViewById(R.id.artist_line);
                TextView textView1 =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (textView1 != null) {
                        textView1.setText(trackInfoArtist);
                        textView1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (textView1 != null) {
                        textView1.setVisibility(View.GONE);
                    }
                }

                textView = trackInfoView.findViewById(R.id.album_heading);
                view = trackInfoView.findViewById(R.id.album_line);
                textView1 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (textView1 != null) {
                        textView1.setText(trackInfoAlbum);
                        textView1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (textView1 != null) {
                        textView1.setVisibility(View.GONE);
                    }
                }

                textView = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                textView1 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (textView1 != null) {
                        textView1.setText(trackInfoYear);
                        textView1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (textView1 != null) {
                        textView1.setVisibility(View.GONE);
                    }
                }

                textView = trackInfoView.findViewById(R.id.shoutcast_heading);
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                textView1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (textView1 != null) {
                        textView1.setText(trackInfoShoutcast);
                        textView1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (textView1 != null) {
                        textView1.setVisibility(View.GONE);
                    }
                }

                textView = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                textView1 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (textView1 != null) {
                        textView1.setText(trackInfoDescription);
                        textView1.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after layout, when the text height
                            // is known and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (textView1 != null) {
                        textView1.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live items use AudioLoader on the uri unless it matches lastBadHtml, in which
                // case empty info is shown straight away.
                if (audioItem.type.isLive()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        AudioLoader listeners = new AudioLoader(new Audio259621LoadCallbackImpl(this, audioItem));
                        trackInfoTask = listeners;
                        listeners.execute(new String[]{audioItem.uri});
                    } else {
                        TrackInfo2 trackInfo = TrackInfo2.empty();
                        showTrackInfo(audioItem, trackInfo);
                    }
                } else {
                    pendingTrackItem = audioItem;
                    // Receives file or asset details. It clears the task state, then on the
                    // handler thread dismisses the progress dialog and fills and shows dialog 2,
                    // or toasts an error when result is null.
                    TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(final AudioInfo result) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        if (result != null) {
                                            trackInfoTitle = result.title;
                                            // A different non-empty title is appended; for example
                                            // item "Track 1" with result "Song" gives "Track 1:
                                            // Song", while an empty or equal title gives "Track
                                            // 1".
                                            if (trackInfoTitle == null
                                                    || trackInfoTitle.length() == 0
                                                    || trackInfoTitle.equals(audioItem.title)) {
                                                trackInfoTitle = audioItem.title;
                                            } else {
                                                trackInfoTitle = audioItem.title + ": "
                                                        + trackInfoTitle;
                                            }

                                            // The details and description are trimmed before
                                            // display.
                                            trackInfoShoutcast =
                                                    result.getDetails(Audio259621.this.getResources())
                                                            .trim();
                                            trackInfoDescription = result.description
                                                                           .trim();
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            Audio259621.this.showDialog(2);
                                        } else {
                                            Toast.makeText(
                                                         Audio259621.this,
                                                         R.string.error_could_not_get_file_info,
                                                         Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                });
                            }
                        }
                    };
                    String trackUri;
                    // Assets live under the playlist folder when one is set; folder "music" and
                    // uri "a.mp3" open "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(receiver);
                        trackInfoTask = assetTask;

                        try {
                            trackUri = audioItem.uri;
                            String parentFolder = playlist != null ? playlist.folder : null;
                            if (parentFolder != null && !"".equals(parentFolder)) {
                                trackUri = parentFolder + "/" + trackUri;
                            }

                            assetTask.execute(
                                    new AssetFileDescriptor[]{getAssets().openFd(trackUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(
                                                     Audio259621.this,
                                                     getString(R.string.error_could_not_get_file,
                                                             audioItem.title),
                                                     Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live item is read from its uri by FileInfoTask, which
                        // reports to the same listener.
                        FileInfoTask fileTask = new FileInfoTask(receiver);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, the progress dialog is removed and an error is shown.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3); Toast.makeText(
                                     Audio259621.this, R.string.error_could_not_get_track_info,
                                     Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes. Any shuffle mode other than
     * SEQUENTIAL checks "on". The repeat entry starts as off, and each of the three modes picks
     * its own item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }

                MenuItem selectedItem = subMenu.findItem(menuId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF :
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK :
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        menuId = R.id.repeat_mode_all;
                }

                MenuItem selectedItem = subMenu.findItem(menuId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 become sound types 1, 2 and 4, applied to the stored index only when
     * the first result is a grant. Pending state is cleared on every path, including codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, 1);
                }
                break;
            case 2 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, 2);
                }
                break;
            case 3 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, 4);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * For expandable playlists, refreshes ads and checks the manager's last status. EXPANDED
     * rebuilds from resources, SAVED reloads with a 24-hour age limit, and any other status leaves
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio259621_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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
        // Marks that the screen is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the pending lookup item, the dialog and its contents, menu state and the title. The
     * scroll offset is read from the view and stored only while dialog 2 shows; otherwise the key
     * is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent when no bind is connected or in flight. The START
     * intent carries player type 0. Each of the three receivers is registered only when its field
     * is null, and the seek bar then shows what is known so far.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            intent = new Intent(
                    "com.pelvario.chinesenew.yearsong.audio.action.START", null, this, AudioService.class);
            intent.putExtra(
                    "com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service for the binding without starting it;
            // playTrackAt starts it separately.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver takes state, now-playing text, position, track and error broadcasts
        // in the DEFAULT category.
        IntentFilter serviceFilter = null;
        if (audioServiceReceiver == null) {
            serviceFilter = new IntentFilter(
                    "com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED");
            serviceFilter.addAction(
                    "com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction(
                    "com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED");
            serviceFilter.addAction(
                    "com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        IntentFilter ringtoneFilter = null;
        if (ringtoneReceiver == null) {
            ringtoneFilter = new IntentFilter(
                    "com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction(
                    "com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // The manager receiver takes loaded, not-loaded, saved, expanded and error broadcasts for
        // this screen's playlist.
        IntentFilter loadFilter = null;
        if (playlistManagerReceiver == null) {
            loadFilter = new IntentFilter(
                    "com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadFilter.addAction(
                    "com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loadFilter.addAction(
                    "com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            loadFilter.addAction(
                    "com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loadFilter.addAction(
                    "com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.broadcast.ERROR");
            loadFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, loadFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels cleanup, unbinds, and unregisters each receiver. Nulling the receivers lets the next
     * onStart register fresh ones. Views that updateSeekBar re-finds are released, and the spinner
     * is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio259621_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cleanupTask != null) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }

        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A toolbarColor of -1 leaves the control bar background unchanged. The text color is passed
     * to applyThemeColors either way, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR broadcasts from SetRingtoneService; the
     * action comparisons leave all state unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
     * saved modes, sync it to the service and redraw. NOT_LOADED falls back to expanding from
     * resources. SAVED changes nothing, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUsesPlaylist;
            PlaylistStatus playlistStatus;
            Playlist.ShuffleMode sMode;
            Playlist.RepeatMode rMode;
            Playlist pl;
            if ("com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it asks whether the service was empty
                // or on the old local playlist; only then is the new one handed over below.
                serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                rMode = getRepeatMode();
                sMode = getShuffleMode();
                pl = Audio259621_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back to the save file straight away.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A paused service on this playlist restarts the elapsed-time blink.
                    if (audioService != null && isServiceOnCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                rMode = getRepeatMode();
                sMode = getShuffleMode();
                pl = Audio259621_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist was delivered.
                stopRefreshSpinner();
            } else if (!"com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText =
                        intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING :
                            stopRefreshSpinner();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no update here.
        }
    }

    /**
     * Mirrors service broadcasts into the control bar and list. Every broadcast is ignored while
     * the service is on another playlist. State changes update buttons, seek bar and blinking,
     * then redraw the list. Position and now-playing text update their views, and an error message
     * replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceOnCurrentPlaylist()) {
                return;
            }

            if ("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.STATE");
                intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    case Playing :
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        // Playing and Preparing stop the blink and force the label visible, since
                        // the last tick may have hidden it.
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Paused :
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop, the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text while stopped is blanked,
                // as long as a real title is currently shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if (!"com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelvario.chinesenew.yearsong.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings the cache service's records in line. A
     * downloaded entry whose file is missing, or when caching is disallowed, is marked not
     * downloaded. When a service is known, queued entries may start downloading, and stale PLAYING
     * or STREAMING entries become STOPPED. The current track then gets its live status. The
     * Boolean result tells onPostExecute whether to redraw.
     */
    final class CacheCleanupTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads its fields without a null check.
         */
        Audio259621 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemsRemoved = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCachingAllowed();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService
                                                                         .getPlaylist());
                    // When the service holds another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // isCancelled is checked before each track, so onStop's cancel ends the pass
                    // between tracks.
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameTrack(currentItem);
                            if (activity.cacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    // With caching disallowed, fileExists is false, so every
                                    // downloaded entry is marked not downloaded.
                                    boolean fileExists = cacheEnabled && activity.cacheService != null
                                            && trackUri != null && trackUri.length() > 0
                                            && (new File(activity.cacheService.getPath(trackUri)))
                                                       .exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(trackUri, false);
                                        itemsRemoved = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when auto download is on
                                // and the track is downloadable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable()
                                            && !trackItem.type.isLive()) {
                                        activity.cacheService.startDownload(trackItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                                   || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    itemsRemoved = true;
                                }
                            }

                            // The current track's status comes from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and unchanged otherwise.
                            if (isSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        itemsRemoved = true;
                                    } else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        itemsRemoved = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    itemsRemoved = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked; download and
                    // status records are left as they are.
                    int itemCount = activity.playlist.size();

                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            if (activity.cacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cacheEnabled && trackUri != null
                                            && trackUri.length() > 0
                                            && (new File(activity.cacheService.getPath(trackUri)))
                                                       .exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(trackUri, false);
                                        itemsRemoved = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(itemsRemoved);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsRemoved = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && itemsRemoved && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
