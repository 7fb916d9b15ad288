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
 * Acts as its own click listener for the toolbar transport buttons and as the row click and row
 * context-menu listener of the AudioListAdapter created in refreshPlaylistView.
 */
public class Audio259630 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" style.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Both are created in onCreate; layoutManager also supplies the first visible row that
     * savePreferences stores and refreshPlaylistView scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Activity's copy of the playlist; after a service connect or a playlist broadcast it may be
     * replaced by the service's own instance or the manager's current playlist.
     */
    private Playlist playlist;
    private CacheLoader cacheStore;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use is
     * null-checked because it stays null until the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only when the connection arrives, while serviceBindRequested is
     * set before bindService, so onStart does not bind twice and onStop still unbinds a bind that
     * has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Filled only by cacheConnection; menu actions fall back to starting AudioCacheService with an
     * intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track arrays must be expanded by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads it, and is kept across recreation
     * under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connect or refreshPlaylistView starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean needsRefresh;
    /**
     * Cancelled and dropped in onStop so a background sync never outlives the visible screen.
     */
    private CacheSyncTask cacheTask;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared against the no_track string.
     */
    private String statusText;

    private Toast toast = null;
    /**
     * Item whose info is being fetched for the progress dialog; non-null means a lookup is in
     * flight, and it is saved as "GettingTrackInfo" so a recreated screen still treats the dialog
     * as open.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last URI recorded as giving no usable stream info; isNewHtml compares against it so a repeat
     * lookup of that URI skips the network task.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * reset it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text onPrepareDialog puts in the info dialog; an empty or
     * null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * 0xffffffff marks the accent as unset; onCreate replaces it with the default color, whose
     * name becomes the share text fallback.
     */
    int accentColor = 0xffffffff;
    /**
     * Both colors are recomputed in applyThemeColors; controlColor tints active controls and
     * indicatorColor the inactive shuffle and repeat states.
     */
    private int controlColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * A pending sound request: code 1 is ringtone, 2 notification and 3 alarm, with the row index;
     * -1 in either means none, and both survive the permission dialogs and the write-settings
     * screen.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists, so
     * onCreateOptionsMenu can start the spinner once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Flags gating each context-menu action both when the menu is built and when an item is
     * chosen; shareMenuVisible controls the toolbar share action instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Phase of the paused-time blink; each tick applies the current phase and then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on its thread, so posted runnables show and remove dialogs there
     * even when a loader callback arrives elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * Connection for AudioService that reconciles the activity's playlist with the one the service
     * already holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder carries a holder of the service instance; audioService must be set before
            // updateSeekBar, which reads it.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused makes the elapsed time blink right away, matching
            // what the Paused broadcast does later.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets this playlist without autoplay; a service playing the same
                // playlist is adopted so both sides share one instance and its current index and
                // state; a service on a different playlist is left alone.
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Swapping to the service's instance keeps the list's highlighted row in step
                    // with the track actually playing.
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Start playing track if it is waiting for the service to bind
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // Icons follow the persisted modes rather than the service, since getShuffleMode and
            // getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(android.content.ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // Get a reference to the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            // Once bound, the cache service is asked to load this screen's cache file by name.
            audioCacheService.requestCache("Audio259630_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(android.content.ComponentName arg0) {
            cacheServiceBound = false;
            // Dropping cacheStore here means nothing reads cache data from a service that has gone
            // away.
            cacheStore = null;
        }
    };

    /**
     * Blinks the elapsed-time label while paused; callers that stop it also force the label
     * visible so it cannot stay hidden mid-blink.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (timeCurrentView != null) {
                        // Example: blinkOn false hides the label and sets blinkOn true, so the
                        // next tick shows it again, giving one on/off cycle per two ticks.
                        if (blinkOn) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }

                        blinkOn = (!blinkOn);
                    }
                }
            }
    );

    /**
     * Moves the seek bar and elapsed time once a second, reposting itself only while the service
     * reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // A position of -1 means the service has none; the label then reads 0:00
                    // instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a row. The title is followed by whichever of artist, album and
     * year are present, in brackets and separated by commas. Example: "Intro", "Band", "Live" give
     * "Intro (Band, Live)", and with only an album, "Intro (Live)". The URI is appended after a
     * space when the item shows it. A non-empty result is passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items also carry their URI, e.g. "Intro (Band)" for a stream becomes
                // "Intro (Band) " followed by its URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            } else {
                // An untitled item is described by its URI alone, and its artist, album and year
                // are ignored.
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }

        // An empty result stays empty so callers can substitute their own fallback text.
        title = title.length() == 0 ? "" : getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Applies a ringtone, notification or alarm request once storage write access is held, asking
     * for it first when missing; the pending code and index are stored up front because the dialog
     * buttons and onRequestPermissionsResult read them later.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises explaining the request, a confirm dialog comes first; OK
            // asks with the stored code, while cancel, back or outside touch forget the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int where) {
                                switch (where) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(Audio259630.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested directly and the outcome arrives
                // in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the action runs at once and the pending values are reset,
            // since no callback will follow.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file if it is no older than
     * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.action.LOAD",
                null,
                this,
                Audio259630_PlaylistManager.class);

        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
                "Audio259630_playlist.json");
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a finished lookup and shows it; the pending item and task are cleared first so the
     * progress dialog's cancel handler finds nothing left to cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        pendingTrackItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The platform line separator joins the lines of the title and stream status
                    // text.
                    String desc = System.getProperty("line.separator");

                    // The progress dialog goes before the info dialog is shown.
                    removeDialog(3);

                    // Identity comparison with the shared empty result, which stands for a lookup
                    // that found nothing.
                    if ((result != null) && (result != TrackInfo2.empty())) {
                        if (result.getSongTitle().length() > 0) {
                            // Example: item "Radio One" with song "Tune" gives "Radio One", a
                            // blank line, then "Tune".
                            trackInfoTitle = item.title + desc + desc + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream status reads online when status is non-zero, followed by lines
                        // for current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = ((result.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + desc +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) + desc +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + desc +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + desc +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so their sections stay hidden for this
                    // kind of lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Dialog 2 is filled by onPrepareDialog from the fields set above, so those
                    // fields must be assigned before this call.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, shuffling where
     * needed, refreshes the icon, persists the mode under "PLAYLIST_MODE" and optionally shows a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's list is shuffled only when it does not hold the same tracks as the
            // activity's list, which was just shuffled, so the same track set is not shuffled
            // twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so getShuffleMode right after this sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only recolors the existing icon with the active color; SEQUENTIAL and any other
     * value restore the plain shuffle drawable in the dimmer indicator color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Fall-through intended
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active color, ONE_TRACK with the repeat-one drawable; OFF
     * and any other value use the plain repeat drawable in the indicator color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Fall-through intended
                case OFF:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, redraws the icon and
     * persists it under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both OK and Cancel buttons call the same listener, which tells them apart by the button id
     * it receives; back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener onOkayListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkayListener)
                .setNegativeButton(android.R.string.cancel, onOkayListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows the pause button only when asked to and the service is playing this activity's
     * playlist; otherwise shows play, so when both views exist exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        boolean pause;
        pause = (showPauseButton && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the cache
     * path the service gives for it exists on disk.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null
                && uri != null
                && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * A null lastBadHtml makes every non-null URI count as new, and a null URI is never new.
     */
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Asks the user to grant write-settings access, opening the system screen for this package
     * with request code 50; onActivityResult continues with the storage step when access was
     * granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int where) {
                        switch (where) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelvario.chinesenew.yearsong"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping the track it is on; if the service holds a
     * different playlist altogether it is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Checks the shared playlist state before the service and new playlists are
                // compared.
                Playlist.verifyState();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only if it still points at the track
                    // the service reports as current; otherwise the current item is looked up in
                    // the new playlist by item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1)
                            || !AudioItem.isSameTrack(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            // Example: current track at index 4 in the old list but moved to 2 in
                            // the new one; indexOf returns 2, and if only the URI matches,
                            // indexOfUri finds it instead.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one past the new list's end leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so rows and buttons reflect what the service is
                // doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the showing text instead of queueing behind
     * it.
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
     * Works out the control and indicator colors and tints the toolbar controls with them;
     * 0xffffffff means no explicit color, so the color comes from the toolbar theme style, and the
     * indicator is the theme's secondary color derived from it.
     */
    @SuppressWarnings("deprecation")
    private void applyThemeColors(int buttonColor) {
        if (buttonColor == 0xffffffff) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            // If the theme attribute is absent, controlColor keeps its previous value.
            if (theme != 0) {
                controlColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, theme));
            }
        } else {
            controlColor = buttonColor;
        }

        indicatorColor = controlColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemeStyle(this, theme), controlColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(controlColor);
        }
    }

    /**
     * Starts SetRingtoneService for a row once storage is mounted, a playlist and a valid row
     * exist, the item is not a live stream and, for ringtones, the device has telephony; each
     * failed check shows a long toast instead.
     */
    private void setAsSound(int itemIndex, int type) {
        String status = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                // An out-of-range index becomes null and falls into the could-not-get-item toast.
                AudioItem item = (playlist.isValidIndex(itemIndex))
                        ? playlist.getItem(itemIndex)
                        : null;

                if (item != null) {
                    // Live streams are refused for every sound type; the label names which type
                    // was attempted.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder travels with the item so the service can locate the
                        // track's file.
                        intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this one.
     */
    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(currTime);
        }
    }

    /**
     * Starts a row through the service: marks it current, gives the service the playlist without
     * autoplay and sends a play intent with the row index; nothing happens when the adapter has no
     * such item or the service is not set.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? (AudioItem) adapter.getItem(position)
                : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar re-read the
                // now-playing text, since it only sets the title while this is null.
                trackTitleView = null;

                // If the service is not bound yet, the same intent binds it and the connection
                // callback refreshes the seek bar later.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu with the group id naming the action and the item id carrying the row
     * position, which onContextItemSelected decodes; an invalid row gets an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices that report a phone type.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Always gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeLabel(int type) {
        String label;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * see the latest title.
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
     * A primaryColor of -1 leaves the control bar background unchanged; the button colors are
     * applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int buttonColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(buttonColor);
    }

    /**
     * Starts a fresh expansion of the track arrays: an empty placeholder playlist with the saved
     * modes is registered with the manager first, then the EXPAND request names the resource
     * arrays and asks for a save afterwards, and the refresh spinner runs until PLAYLIST_EXPANDED,
     * an ERROR_EXPANDING broadcast or onStop hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio259630_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio259630/playlist_740839_633959_259630";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio259630_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio259630_track_files);
        expandIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio259630_track_titles);
        expandIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio259630_track_descriptions);
        expandIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio259630_track_types);
        expandIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
                "Audio259630_playlist.json");
        expandIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Reconciles cache records with files on disk and with playback on a background thread,
     * reading the activity's fields directly; activity must be assigned before execute, and a true
     * result makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio259630 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // The two CachePolicy flags: the first is needed for a downloaded flag to stay
                // set, the second lets queued items start downloading here.
                boolean wifi = CachePolicy.isCachingAllowed();
                boolean cellular = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current one so no row counts as current.
                    AudioItem currentItem =
                            (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // The loop checks isCancelled on each row so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; (i < size && !isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // A record marked downloaded is cleared when the first flag is
                                    // off or the cached file no longer exists.
                                    boolean downloaded = wifi && activity.isCachedFile(uri);

                                    if (!downloaded) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading only if they are downloadable and
                                // not live streams.
                                if (cellular && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // A row left marked playing or streaming is reset to STOPPED
                                    // unless it is the service's current track.
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, otherwise untouched.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs; playback states are
                    // not touched.
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size && !isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean downloaded = wifi && activity.isCachedFile(uri);

                                    if (!downloaded) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Returned boxed because the task uses raw Object types.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task never touches the views, even if it finished its pass.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies service broadcasts to the toolbar and list, but only while the service is playing
     * this activity's playlist, so broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED".equals(action)) {
                    AudioService.PlaybackState state;
                    String stateName =
                            intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.STATE");
                    intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);

                    // The state arrives as its enum name and is parsed back with valueOf.
                    state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Stopped:
                            // Stopped resets the bar and elapsed time to zero, shows play, stops
                            // blinking with the label visible, and blanks the title unless it
                            // already shows the no-track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        // Preparing shows the service's now-playing text and the pause button and
                        // zeroes the position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // Playing goes through updateSeekBar, which also sets the duration and
                            // restarts the once-a-second updater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Paused starts the blink; the label is put back to visible by the
                            // next state that stops it.
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }

                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so each row's playing indicator
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int pos = intent.getIntExtra(
                                "com.pelvario.chinesenew.yearsong.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra(
                            "com.pelvario.chinesenew.yearsong.extra.NOW_PLAYING_TEXT");

                    // Example: while stopped with the title "Song A", a new non-empty text is
                    // replaced by an empty title; an empty or missing text shows the no-track
                    // string.
                    if (title != null && title.length() != 0) {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }

                    setTrackTitle(title);
                } else if (!"com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED".equals(action)
                        && "com.pelvario.chinesenew.yearsong.broadcast.ERROR".equals(action)) {
                    // An error broadcast replaces the title with its message; a null message
                    // leaves the title as it is.
                    String message = intent.getStringExtra(
                            "com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist becomes the activity's
     * playlist and is synced to the service, a missing saved file starts an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // reloadService is decided before the playlist is replaced, comparing the service
                // with the old activity playlist; after the swap the check would compare against
                // the new one.
                boolean reloadService = false;

                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    reloadService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist activityPlaylist = Audio259630_PlaylistManager.getCurrentPlaylist();

                if (activityPlaylist != null) {
                    // The manager's playlist takes the persisted modes, because the loaded file
                    // may carry different ones.
                    playlist = activityPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved back through the manager, which publishes it as
                    // the manager's current playlist again.
                    savePlaylist();

                    // A service that was empty or on the old playlist is pointed at the new
                    // instance.
                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, the elapsed time starts blinking
                    // as it would after a Paused broadcast.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so the arrays are expanded from scratch.
                expandPlaylist();
            } else if ("com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a loaded playlist, except no save request is sent here because
                // the expansion was asked to save afterwards; the spinner is hidden whether or not
                // a playlist arrived.
                boolean reloadService = false;

                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    reloadService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist activityPlaylist = Audio259630_PlaylistManager.getCurrentPlaylist();

                if (activityPlaylist != null) {
                    playlist = activityPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if (!"com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String stateName =
                        intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS");

                // Only ERROR_EXPANDING needs handling, which stops the spinner; other statuses are
                // ignored.
                if (stateName != null) {
                    PlaylistStatus state =
                            PlaylistStatus.valueOf(stateName);

                    switch (state) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Inflates the toolbar controls, wires the buttons and list, restores saved state, then either
     * builds the playlist from the track arrays or leaves it to the playlist manager, and finally
     * sets volume, ads, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio259630_activity_title);
        ViewStub toolbarControls = (ViewStub) findViewById(R.id.music_controls);

        if (toolbarControls != null) {
            toolbarControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of replacing it with the
            // stub's id.
            toolbarControls.setInflatedId(ViewStub.NO_ID);
            View toolbarInflated = toolbarControls.inflate();

            // If nothing was inflated, the stub is hidden.
            if (toolbarInflated == null) {
                toolbarControls.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView know that changes in content won't affect the layout
        // of the recycler view, allowing it to optimize performance and processing.
        recyclerView.setHasFixedSize(true);
        // The LinearLayoutManager class positions and recycles item views so that they can
        // be reused at a later time.
        layoutManager = new LinearLayoutManager(this);
        // savePreferences and refreshPlaylistView depend on this layout manager to store and
        // restore the first visible row.
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == 0xffffffff) {
            accentColor = ColorUtils.getDefaultColor(this);
        }

        boolean oldShowingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restores whether the info dialog was showing and the last URI without usable info;
            // the key names must match onSaveInstanceState.
            oldShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // An in-flight lookup counts as showing track info, which makes the playlist reload
            // below ignore any cached file.
            if (pendingTrackItem != null) {
                oldShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three keep the spinner, refresh action and expandable state across recreation
            // when the manager is still busy.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;

        // When the manager is idle, an expandable playlist is loaded through it; otherwise the
        // playlist is built directly from the resource arrays and shown at once.
        if (!Audio259630_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio259630_track_types,
                            R.array.Audio259630_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload from scratch while track info is shown, else accept a playlist up to a day old
                long maxAgeMilliseconds =
                        (showingTrackInfo || oldShowingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio259630/playlist_740839_633959_259630";
                expander = expander.addTracks(this,
                        R.array.Audio259630_track_files,
                        R.array.Audio259630_track_titles,
                        R.array.Audio259630_track_descriptions,
                        R.array.Audio259630_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start works out the expandable state itself,
            // whereas a recreated screen keeps the restored values, and the result arrives later
            // as a broadcast.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio259630_track_types,
                                R.array.Audio259630_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio259630_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xffffffff makes applyThemeColors take the control color from the toolbar theme.
        applyThemeColors(0xffffffff);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the return from the write-settings screen: if access is now granted the
     * stored request moves on to the storage step, and otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Returning from the write settings screen
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;

        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Dispatches toolbar button taps by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and plays its current
                    // index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX",
                            (playlist != null)
                                    ? playlist.getCurrentIndex()
                                    : 0);
                    intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise they
                // only move the playlist's current row and redraw the list, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, using the persisted mode as the
                // current value.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes a row menu choice: the item id is the row position and the group id the action; a
     * position of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = false;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Set as notification sound
                case 2: {
                    if (notificationMenuEnabled) {
                        // Write-settings access is needed before storage access, so without it the
                        // write-settings request runs first and carries the code and row along.
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    selected = true;
                    break;
                }
                // Set as alarm sound
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    selected = true;
                    break;
                // Set as ringtone
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    selected = true;
                    break;
                // Track info
                case 6: {
                    // Track info sets the pending item and shows the progress dialog;
                    // onPrepareDialog for that dialog starts the lookup.
                    AudioItem item2 = (playlist != null) ? playlist.getItem(position) : null;

                    if (item2 != null) {
                        item2.type.isLive();
                        pendingTrackItem = item2;
                        showDialog(3);
                    }
                }

                selected = true;
                break;
                // Play now
                case 14: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    selected = true;
                    break;
                }
                // Play next
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    selected = true;
                    break;

                // Cache and play
                case 11:
                    // Cache and play uses the bound cache service when present, otherwise a
                    // DOWNLOAD intent with AUTOPLAY true; items that are not downloadable or are
                    // live are skipped.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null
                                && item2.isDownloadable()
                                && !item2.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI",
                                        item2.uri);
                                downloadIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    selected = true;
                    break;
                // Cache now
                case 12: {
                    // Cache now is the same as cache and play without autoplay.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null
                                && item2.isDownloadable()
                                && !item2.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI",
                                        item2.uri);
                                downloadIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    selected = true;
                    break;
                }
                // Cancel caching
                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }

                    selected = true;
                    break;
                // Delete cached file
                case 19:
                    // Deleting uses the bound service when present, otherwise a DELETE intent
                    // naming the URI.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.pelvario.chinesenew.yearsong.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI",
                                        item2.uri);
                                startService(downloadIntent);
                            }
                        }
                    }

                    selected = true;
                    break;

                // Share
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);

                            if (item2 != null) {
                                // An empty description falls back to "listening to" with the name
                                // of the accent color.
                                String chooserTitle = buildNowPlayingText(item2);

                                if (chooserTitle.length() == 0) {
                                    chooserTitle = getString(
                                            R.string.listening_to,
                                            ColorUtils.getName(this, accentColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        chooserTitle);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    selected = true;
                    break;
                // Stop
                case 17:
                    // Stop and pause act only when the row is the current track of the playlist
                    // the service is playing; for any other row they do nothing.
                    if (audioService != null && playlist != null) {
                        boolean stop =
                                (playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position));

                        if (stop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }

                    selected = true;
                    break;
                // Pause
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean pause =
                                (playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position));

                        if (pause) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }

                    selected = true;
                    break;
                // Restart from the beginning
                case 18: {
                    if (audioService != null && playlist != null) {
                        // Restart on the current track seeks to 0 and resets its saved progress;
                        // on another row it only resets the saved progress, which needs the cache
                        // service.
                        boolean restart =
                                (playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position));
                        boolean saved = false;

                        if (restart) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(position), 0);
                            }

                            saved = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            audioCacheService.setProgress(uri, 0);
                            saved = true;
                        }

                        // Rows are redrawn only when progress was reset, so their progress display
                        // updates.
                        if (saved) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    selected = true;
                    break;
                }
                default:
                    selected = super.onContextItemSelected(item);
                    break;
            }
        } else {
            selected = super.onContextItemSelected(item);
        }

        return selected;
    }

    /**
     * Creates the managed dialogs: 3 is the progress shown while info loads, 2 is the track info
     * view.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Progress while track info is loaded
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog; once the lookup has already delivered, the task is null and nothing is
                // done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            // Track info
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                Dialog dialog2 = builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int where) {
                                // Closing the info dialog by OK or by cancel clears the showing
                                // flag, so a recreated screen does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = dialog2;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, putting share in the toolbar or removing it, keeping the refresh
     * item only when a refresh action is needed, and starting a spinner that was requested before
     * the item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any info lookup and stops the blink timer so no callback runs against a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        blinkHelper.stop();
    }

    /**
     * Handles the options menu; share, refresh and stop report handled, while the repeat items
     * report handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        switch (item.getItemId()) {
            case R.id.share:
                String chooserTitle = "";

                // Share prefers the service's now-playing text and appends the URI for remote
                // items; without a service track it describes the playlist's current row; with
                // nothing at all it names the accent color.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        chooserTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (chooserTitle.length() > 0) {
                            chooserTitle += " ";
                        }

                        chooserTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    chooserTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (chooserTitle.length() == 0) {
                    chooserTitle = getString(
                            R.string.listening_to,
                            ColorUtils.getName(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, chooserTitle);
                startActivity(intent);
                success = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position and current track before starting a new
                // expansion.
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stIntent);
                }

                success = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }

                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
        }

        return (success || super.onOptionsItemSelected(item));
    }

    /**
     * The list position and current track are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        configChanging = false;
    }

    /**
     * Fills the managed dialogs just before they show: dialog 2 gets the stored track info text,
     * and dialog 3 starts the lookup for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Each section appears only when its text is non-empty; the title alone shows a
            // placeholder when empty.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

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
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the description has been laid
                            // out; scrolling earlier would stop at the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == 3) {
            AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams are looked up through AudioLoader unless the URI matches the last
                // one without usable info, in which case the empty result is shown at once.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        Audio259630LoadCallbackImpl callback = new Audio259630LoadCallbackImpl(this, item);
                        AudioLoader loader = new AudioLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Audio259630TrackInfoReadyListener callback = new Audio259630TrackInfoReadyListener(this, item);

                    // Asset tracks are read from the asset file, with the playlist folder prefixed
                    // when set; e.g. folder "tracks" and URI "a.mp3" open "tracks/a.mp3", while an
                    // empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folderPath = playlist != null ? playlist.folder : null;

                            if (folderPath != null && !"".equals(folderPath)) {
                                uri = folderPath + "/" + uri;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are read as files through FileInfoTask.
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to load, so the progress dialog is removed
                // through the handler, after the current show call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the persisted modes; repeat values
     * other than ALL_TRACKS and ONE_TRACK check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null) {
                MenuItem item = subMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                int id;

                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        // Fall-through intended
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 apply the pending row as ringtone, alarm or notification when the first result
     * is granted; the pending values are reset after every code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to an expandable playlist, the ads are refreshed and the manager's status decides
     * the next step: EXPANDED triggers a new expansion, SAVED a load accepting a file up to 24
     * hours old, anything else nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio259630_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change so code running after this can tell it apart from the user
        // leaving.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the spinner and refresh flags, the expandable state and the
     * title under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback service once per start, registers each receiver only if it is not
     * already registered, and refreshes the seek bar from whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and player type 0 go with the bind intent; the connection callback
        // finishes the setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.pelvario.chinesenew.yearsong.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds, unregisters the receivers and clears the cached views so they are
     * looked up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio259630_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected, matching what
        // onStart set.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the persisted repeat mode, OFF by default; the playlist and service fallbacks run only
     * when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same lookup for the shuffle mode, SEQUENTIAL by default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's state and current
     * index in this activity's own preferences, separate from the shared mode preferences.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", first);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist, then asks the manager
     * to write it to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.action.SAVE",
                null,
                this,
                Audio259630_PlaylistManager.class);

        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
                "Audio259630_playlist.json");
        Audio259630_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio259630_activity_title);
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the saved row.
     */
    void refreshPlaylistView() {
        int position;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio259630));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                position = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped or paused on
            // another playlist, and is cleared either way so it runs once.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                needsRefresh = false;
            }
        }
    }

    /**
     * True only when the bound service's playlist is the same playlist as the activity's; most
     * playback controls and broadcasts depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 writing system settings needs a user grant; earlier versions allow it without
     * one.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return android.provider.Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Reports telephony unless the telephony manager says the phone type is NONE; a missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Without the refresh menu item the request is remembered, and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and sets it from the service: enabled only while the service plays
     * this playlist, with max set to the duration, position and times updated, the once-a-second
     * updater started while playing and the play/pause buttons set.
     */
    void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            int duration;

            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is only re-read when the view reference was cleared, as playTrack
                    // and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    // Positions and durations of -1 mean unknown and show 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only user drags seek; programmatic updates from the updater would
                        // otherwise seek back to where playback already is.
                        if (fromUser) {
                            if (audioService != null) {
                                // If the service moved to another playlist, dragging only changes
                                // the label and does not seek.
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Check to see if we are playing
                if (audioService.isPlaying()) {
                    updatePlayPauseButtons(true);
                } else {
                    updatePlayPauseButtons(false);
                }
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from a string array resource.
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
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
