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
 * Acts as its own click listener for the control bar and as the adapter's item-click and
 * context-menu listener, so every tap and long-press on a row is routed back into playTrack or
 * onContextItemSelected here.
 */
public class Audio259606 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * One static helper shared by every instance; its only use here is isParentReachable with the
     * "material" argument.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private static boolean firstRun = true;
    /**
     * Starts at -1 and is replaced in onCreate by ColorUtils.getDefaultColor; it is later passed
     * to ColorUtils.getName to build the fallback share text when a track yields no text of its
     * own.
     */
    int stationId = -1;

    /**
     * Carries the requested action across permission dialogs and the system settings screen: 1 is
     * ringtone, 2 notification, 3 alarm. -1 means nothing is pending, and every path that finishes
     * or abandons the flow resets this and pendingTrackIndex together.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track waiting to be set as a sound; read back in
     * onRequestPermissionsResult and onActivityResult once permission arrives.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a quick second message replaces the text of the first
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Holds the toolbar swatch colour received in onToolbarSwatchReady, which is also painted onto
     * the control bar background.
     */
    private int toolbarColor;
    /**
     * Tint for active controls and the time and title text; this starting value lasts only until
     * applyColorTheme runs at the end of onCreate.
     */
    private int controlColor = -536870913;
    /**
     * Tint for shuffle and repeat icons in their off state; applyColorTheme derives it from the
     * toolbar theme, or makes it equal to controlColor when the theme attribute is absent.
     */
    private int dimmedColor = -536870913;

    /**
     * Created in onCreate; playTrack, onClick and AudioServiceReceiver call getAdapter on it
     * without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when playerConnection connects and cleared only in onDestroy, so it can still be
     * non-null after onStop unbinds; most methods test this reference rather than serviceBound.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; CacheSyncTask, isFileCached and the download context actions use it,
     * and those actions fall back to intents for AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;
    /**
     * On connection, takes the cache service out of the ServiceBinder and makes it load its data
     * file named for this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; any other IBinder makes this cast throw
            // ClassCastException.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.loadCache("Audio259606_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * serviceBound turns true only inside onServiceConnected, while serviceBindRequested turns
     * true as soon as bindService is called, so onStart and playTrack do not issue a second bind
     * while the first is still pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Connects the activity to the player: stores the service, redraws the playback controls, and
     * reconciles which playlist object the activity and the service should share.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // As with the cache connection, the binder must be a ServiceBinder or this cast fails.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the controls are drawn with whichever
            // playlist the activity holds at this moment.
            refreshPlaybackUi();

            // A paused player makes the current-time label blink, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that isSamePlaylist calls the same
                // list, the activity adopts the service's object so both share one current index
                // and playback state. If the service's list is non-empty but different, neither
                // branch runs and each side keeps its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on, changes made through playlist, such as setCurrentIndex or
                        // shuffle, act on the service's own object.
                        playlist = servicePlaylist;
                        // Hand-overs here reset startIndex to 0 and switch auto-play off, as
                        // playTrack does.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it receives the activity's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // When pendingRefresh is set, playback starts from the first track once the
                // service is present, and the flag is cleared so it happens only once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Icons follow the modes saved in preferences, not the service's own values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference, so later null checks on
            // it still pass.
            serviceBound = false;
        }
    };

    /**
     * Each flag gates both adding the matching item in onCreateItemContextMenu and acting on it in
     * onContextItemSelected; ringtone also needs hasTelephony. All start true and nothing in this
     * class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept and forced into the
     * action bar or removed.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Visibility to apply on the next blink tick; it flips after each tick, so the label
     * alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick toggles the current-time label while playback is paused; callers stop it and force
     * the label visible when playback resumes, stops or prepares.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and onPrepareDialog use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * View references are looked up lazily and cached; playTrack and onStop set trackTitleView and
     * seekBar back to null so the next refresh finds them again and rewrites the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until onCreateOptionsMenu runs, or when the refresh action is removed;
     * startRefreshAnimation defers through spinnerPending while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Polls the service position once a second; built in the constructor and reposted by itself
     * and by refreshPlaybackUi.
     */
    private Runnable progressUpdater;

    /**
     * Contents of the track-info dialog (id 2). They are stored on the activity and in the
     * saved-state bundle so the dialog can be rebuilt with the same text and scroll position after
     * the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The background lookup currently filling the dialog; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; saved in onSaveInstanceState so onCreate can fetch again
     * and so a fresh playlist load uses max age 0.
     */
    AudioItem pendingInfoItem;
    /**
     * isNewHtml compares a stream uri against this value; it is saved and restored with the
     * instance state. Being volatile, a read sees the latest write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
     * reach the dialog's views.
     */
    private View infoDialogView;

    /**
     * The activity's current track list; may be the same object the service plays after
     * reconciliation in playerConnection or PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared in onCreate; when set, setupRecyclerView and playerConnection start track 0 once and
     * clear it again.
     */
    private boolean pendingRefresh;
    /**
     * True when the resource arrays describe a list that Audio259606_PlaylistManager must load or
     * expand; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    private CacheLoader cacheTask;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set when the refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
     * it once the refresh item is available. Saved across recreation.
     */
    private boolean spinnerPending;
    private boolean retainingInstance;
    /**
     * Decides whether the options menu keeps the refresh action; true when the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitle; saved and restored, and compared with the no_track string
     * to decide whether a stop clears the title.
     */
    private String statusText;

    public Audio259606() {
        super();

        // While playing, the runnable moves the seek bar and time label and reposts itself 1000 ms
        // later; once isPlaying is false it stops rescheduling, so a later refreshPlaybackUi or
        // Playing broadcast has to start it again.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();
                        // A position of -1 means the service has none yet; the label then shows
                        // "0:00".
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text from an item. For example, title "Song", no album, artist "A" and year
     * "2001" give "Song (A, 2001)". The uri is appended after a space when the item shows it. With
     * no title the uri alone is used; a null item gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // A field counts only when it is non-null and non-empty, so "" behaves like null.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only if at least one field is present, and fields are
                // joined with ", " in the order album, artist, year; for example album "B", no
                // artist and year "1999" give "Song (B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";

                    if (hasAlbum) {
                        nowPlaying += album;

                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // Remote items also carry their uri, so the shared text includes the stream or
                // file address after a space.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // With no title, only a non-empty uri is used; an item with neither yields an
                // empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to format string, so callers receive the full
        // sentence or "" and treat "" as "use the fallback".
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second stage of the set-as-sound flow, reached once writing system settings is allowed: it
     * records the pending action, then either runs it at once or asks for WRITE_EXTERNAL_STORAGE
     * using the action number 1, 2 or 3 as the request code.
     */
    private void requestStorageAndSave(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        // Already granted skips straight to setTrackAs further down.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests a rationale, the app shows its own explanation first and only
            // requests permission if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog wires the same listener to OK and Cancel, so the
                        // button is told apart by which.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type because this listener runs later; the
                                // result arrives in onRequestPermissionsResult with this code.
                                ActivityCompat.requestPermissions(Audio259606.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            default:
                                // Cancel abandons the flow and clears both pending values so a
                                // later result cannot act on them.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                // The request code is the action type, which onRequestPermissionsResult maps back
                // to a RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps 1, 2 and 3 to the ringtone, notification and alarm types; any other value does
            // nothing here.
            switch (type) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The action has run, so the pending values are cleared.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio259606_PlaylistManager to load the saved list file; maxAge is passed through in
     * milliseconds, and the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.action.LOAD", null, this, Audio259606_PlaylistManager.class);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259606_playlist.json");
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives a finished info lookup. The task and pending item are cleared at once, and the
     * dialog work is posted to the UI-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the "getting track info" progress dialog before the info dialog
                    // opens.
                    removeDialog(3);

                    // Stream statistics are used only when info is non-null and is not the object
                    // returned by TrackInfo2.empty(); the check is by reference.
                    if (info != null && info != TrackInfo2.empty()) {
                        final String lineSep = System.getProperty("line.separator");
                        // A known song is appended below the item title after a blank line; for
                        // example item "Radio" with song "X" gives "Radio", an empty line, then
                        // "X".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the stream section one fact per line: status (online when status
                        // is non-zero, otherwise offline), current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Marks the dialog as open so onSaveInstanceState records its scroll offset
                    // and onCreate can restore it.
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle drawable dimmed; SHUFFLE only retints with
     * controlColor and keeps whatever drawable is shown.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimmedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimmedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both playlists, updates the icon, stores the mode and optionally shows a
     * toast; menu paths pass null so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only turning shuffle on reorders; returning to SEQUENTIAL just stores the mode
                // here.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list has the same tracks as the activity's, it is not
                // shuffled a second time here; it is shuffled when there is no activity list or
                // hasSameTracks reports a difference.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The shared file is the one getShuffleMode and getRepeatMode read, so the stored mode
        // wins over values on either playlist.
        SharedPreferences pref = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new value is readable as soon as this
                // returns.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF and any other mode show the plain repeat drawable dimmed, ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain drawable, both in controlColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimmedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This PorterDuff tint replaces the filter set on the previous line.
                    repeatView.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimmedColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's list, then stores it in the same
     * preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences pref = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The same click listener serves OK and Cancel, and cancelHandler covers back or tapping
     * outside, so callers must handle all three ends of the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Pause shows only when playing is true and the service holds this screen's list; any other
     * case shows Play, so another screen's playback leaves this one showing Play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playThis = false;
        if (playing && isPlayingThisPlaylist()) {
            playThis = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A uri counts as cached only when the cache service is connected and a file exists at its
     * cache path; empty or null uris return false.
     */
    private boolean isFileCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; onPrepareDialog uses it to skip a
     * network lookup for that stream.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and it is
     * shown again.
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
     * First stage of the set-as-sound flow on devices where the app may not write system settings:
     * it stores the pending action and, after OK, opens this app's page in the write-settings
     * screen with request code 50.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.pelvario.chinesenew.yearsong"));
                        // onActivityResult handles code 50 by checking canWriteSettings again and,
                        // if allowed, moving on to requestStorageAndSave.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is looked up once and then cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Passing -1 takes the control colour from the toolbar theme; any other value is used as is.
     * The result is then applied to every control in the bar.
     */
    private void applyColorTheme(int color) {
        // onCreate passes -1, and onToolbarSwatchReady passes the swatch text colour, which can
        // also be -1.
        if (color == -1) {
            int darkTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (darkTheme != 0) {
                controlColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, darkTheme));
            }
        } else {
            controlColor = color;
        }

        // dimmedColor defaults to controlColor and becomes the theme's secondary colour only when
        // the toolbar theme attribute resolves.
        dimmedColor = controlColor;
        int darkTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (darkTheme != 0) {
            dimmedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, darkTheme), controlColor);
        }

        // Play, pause, previous, next and both time labels take controlColor; shuffle and repeat
        // take dimmedColor until their update methods pick the colour by mode.
        ImageView controlView = (ImageView)findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }

        titleView = (TextView)findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }

        controlView = (ImageView)findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)findViewById(R.id.next);
        if (controlView != null) {
            controlView.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (controlView != null) {
            controlView.setColorFilter(dimmedColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)findViewById(R.id.indicator_repeat);
        if (controlView != null) {
            controlView.setColorFilter(dimmedColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        titleView = (TextView)findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
    }

    /**
     * Validates the request before starting SetRingtoneService: storage must be mounted, a list
     * and a valid item must exist, live streams are refused, and a ringtone needs a phone radio.
     * Each failure shows a long toast instead.
     */
    private void setTrackAs(int trackIndex, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live items are refused because a stream cannot be stored as a sound; the
                    // toast names the requested type through getTypeLabel.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm still go
                        // ahead on devices without a phone radio.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type; its result comes back as a RINGTONE_SET or
                            // ERROR broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lazy lookup as the total time label; onStop clears no reference to this view, so it
     * stays cached.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts a given position: updates the activity's current index, hands the list to the
     * service, sends the play intent with the index, and binds if not yet bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so an index the adapter rejects stops here with the
        // index already changed but no playback started.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            // Without a service reference nothing is sent, even though the list's current index
            // has changed.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // The action and class come from the service itself, so the intent reaches the
                // running service with TRACK_INDEX set to the requested position.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next refreshPlaybackUi rewrite the
                // title from the service, since it writes a title only when this reference is
                // null.
                trackTitleView = null;

                // If the service is not bound, binding with the same intent lets
                // onServiceConnected redraw the controls; otherwise the controls are redrawn at
                // once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, android.content.Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so the title survives
     * recreation through saved state.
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
     * Returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException, and setTrackAs is only reached with those three.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Requests a fresh build of the list: it leaves a template with the current modes and owner
     * class in the manager's static slot, sends the EXPAND intent with the four resource arrays,
     * and starts the refresh spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio259606_PlaylistManager.class);
        // The key must match the one onCreate uses for the non-expandable list, so isSamePlaylist
        // can treat both as the same list.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio259606/playlist_740839_633959_259606";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template is stored before the intent is sent, so the manager finds it when the
        // intent is handled.
        Audio259606_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259606_track_files);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259606_track_titles);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259606_track_descriptions);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259606_track_types);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259606_playlist.json");
        // The expanded list is also written to the JSON file, so a later loadPlaylist can read it
        // back.
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps the list into the existing one, restores the saved
     * scroll position, and may start track 0 when a refresh is pending.
     */
    void setupRecyclerView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio259606);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex comes from this activity's private preferences, written by saveListState,
            // so the list reopens at the first fully visible row it last had; 0 when nothing was
            // saved.
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only if the service is stopped, or paused on a
            // different list, so a list already paused here is not restarted. The flag is cleared
            // either way.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the repeat mode from the shared preferences file, defaulting to OFF when no value is
     * stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            // Enum.valueOf either returns a constant or throws on an unknown stored name, so the
            // fallback below runs only when getSharedPreferences returns null.
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The fallback prefers the activity's list, then the service, then OFF.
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
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default;
     * valueOf throws on a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the list position and, when a list exists, its playback state and current index into
     * this activity's private preferences; called on pause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (an empty list or no fully visible row) is stored as 0, so
            // setupRecyclerView always scrolls to a valid start.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playbackState is stored by its enum name, for example "Paused", and the
                        // current index alongside it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever either side has no list; otherwise it is isSamePlaylist between the
     * activity's list and the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return isThisPlaylist;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh action view shows the spinner; without the menu item yet, the request
     * is remembered in spinnerPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinnerPending = false;
        } else {
            spinnerPending = true;
        }
    }

    /**
     * Collapses the action view if it exists and always clears the pending flag, so a spinner
     * requested before the menu existed will not start later.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        spinnerPending = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause state from the service. The seek bar is
     * looked up fresh each call and disabled while the service is absent or playing another list.
     */
    void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Only writes the title when the cached title view is null, which playTrack
                    // and onStop arrange.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position; both the bar and label reset to zero
                    // then.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // The duration is also the seek bar maximum set above; -1 shows "0:00" as the
                    // total.
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second poll only while actually playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    // With no track loaded, the bar stays enabled at position 0 and the time
                    // labels are left unchanged.
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh; it seeks only for user drags and
                // only when the service plays this list, but it updates the time label for any
                // user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Play/pause buttons are updated only on this branch; when the service is missing
                // or playing another list they keep their previous state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the activity's list in the manager's static slot and then sends SAVE; the result comes
     * back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.action.SAVE", null, this, Audio259606_PlaylistManager.class);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259606_playlist.json");
        Audio259606_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other row tap starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventPrefix();
            getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds the long-press menu for a valid row. Each item's id is the row position and its group
     * id is the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected switches on.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                // The info entry is added only for a real item; a null item gets a generic header
                // and no info entry.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio, matching the check in setTrackAs.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio259606_activity_title);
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
        // The possible parent screens come from a resource string array.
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

    /**
     * Code 50 returns from the write-settings screen: with the grant, the flow moves on to the
     * storage permission step; without it, the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both pending values must still be set, since dialogs in the flow may already
                    // have cleared them.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSave(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        // Every result, including code 50, also goes to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons: play, pause and stop go to the service as intents;
     * previous and next go to the service only when it plays this list and otherwise just move the
     * local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's list to the service first, so pressing it
                    // while another list plays switches to this one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the list's current index, or 0 when there is no list.
                    playIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, previous only moves the highlighted row
                // locally and redraws; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Playlist.previous changes only the list's own current index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // MANUAL is passed as the reason for this advance.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes by reading the stored mode, with a toast naming
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles long-press actions: the menu item id is the track position and the group id selects
     * the action. Any unhandled group, or an id of -1, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Without the write-settings grant, the settings screen is opened first;
                        // both paths carry the action number and track position.
                        if (canWriteSettings()) {
                            requestStorageAndSave(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }

                    result = true;
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }

                    result = true;
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }

                    result = true;
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            // onCreateItemContextMenu adds items only for valid positions, so id
                            // is a valid index when it came from that menu.
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    // A track that yields no text is shared as "listening to" plus
                                    // the name ColorUtils.getName returns for stationId.
                                    nowPlaying = getString(R.string.listening_to, ColorUtils.getName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    result = true;
                    break;

                // Starts the info lookup: the item is remembered and the progress dialog (id 3) is
                // shown, and onPrepareDialog starts the matching task.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            selectedItem.type.isLive();
                            pendingInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }

                    result = true;
                    break;

                // Groups 14 and 15 both start the chosen track.
                case 14:
                    playTrack(id);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 15:
                    playTrack(id);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                // Pause is sent only when the service plays this list and the chosen row is its
                // current track; any other row does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isTrackPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent2);
                        }
                    }
                    result = true;
                    break;

                // Stop has the same guard as pause: only the current track of this list in the
                // service is stopped.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isTrackPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent2);
                        }
                    }
                    result = true;
                    break;

                // Rewinds a track: the current track is seeked to 0 in the service and its cache
                // progress reset; any other track only has its cache progress reset, which needs
                // the cache service. The list redraws when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean resetDisplay = false;
                        boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isTrackPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }

                            resetDisplay = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            resetDisplay = true;
                        }

                        if (resetDisplay) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                // Downloads a downloadable non-live item with auto-play on, through the bound
                // cache service or, without it, through a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true);
                            } else {
                                // The intent carries the uri and an AUTOPLAY flag matching the
                                // third startDownload argument.
                                Intent intent3 = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", selectedItem.uri);
                                intent3.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", true);
                                startService(intent3);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }

                    result = true;
                    break;

                // Same as group 11 but with auto-play off.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, false);
                            } else {
                                Intent intent3 = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", selectedItem.uri);
                                intent3.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", false);
                                startService(intent3);
                            }
                        }
                    }

                    result = true;
                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(id);

                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }

                    result = true;
                    break;

                // Deletes the cached file for the item, falling back to a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent3 = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", selectedItem.uri);
                                startService(intent3);
                            }
                        }
                    }

                    result = true;
                    break;
            }
        }

        // Only unhandled items reach the base class, so handled groups return true even when their
        // action was skipped.
        if (!result) {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the screen: inflates and wires the control bar, sets up the list, restores saved
     * state, then either starts a playlist load or builds the list directly, and finally applies
     * theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio259606_activity_title);

        // The control bar comes from a ViewStub; setting View.NO_ID as the inflated id keeps the
        // inflated layout's own ids.
        ViewStub play = (ViewStub) findViewById(R.id.music_controls);
        if (play != null) {
            play.setLayoutResource(R.layout.music_controls);
            play.setInflatedId(View.NO_ID);

            // If inflation gives nothing, the stub is hidden so the bar takes no space.
            if (play.inflate() == null) {
                play.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view must exist in the layout, since it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId is -1 only on first creation of this instance.
        if (stationId == -1) {
            stationId = ColorUtils.getDefaultColor(this);
        }

        boolean pendingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means an info lookup was under way; it is kept so
            // onPrepareDialog can start it again when the progress dialog is restored.
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                pendingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is written to the view at once so the bar shows it before the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            spinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // pendingRefresh is cleared on every creation.
        pendingRefresh = false;
        // When the manager is busy loading or expanding, its broadcast will deliver the list, so
        // no new request is made here.
        if (!Audio259606_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio259606_track_types, R.array.Audio259606_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, passed to the manager as the
                // maximum age of the saved list.
                long maxAgeMillisecs = 1000 * 60 * 60 * 24;
                // With the info dialog open or pending, max age becomes 0.
                if (showingTrackInfo || pendingTrackInfo) {
                    maxAgeMillisecs = 0;
                }

                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes, so the adapter can be set up without waiting for any
                // broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio259606/playlist_740839_633959_259606";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio259606_track_files, R.array.Audio259606_track_titles, R.array.Audio259606_track_descriptions, R.array.Audio259606_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                setupRecyclerView();
            }
        } else {
            // Only a fresh start recomputes whether the list is expandable; after recreation the
            // saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio259606_track_types, R.array.Audio259606_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running resumes the spinner, deferred through spinnerPending
            // until the menu exists.
            if (Audio259606_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the control colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress dialog shown while
     * info is fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in infoDialogView because onPrepareDialog fills it
                // each time the dialog is shown.
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo so the dialog is not restored after
                // recreation.
                dialog = builder.setCancelable(true).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog
                // so a later lookup builds it afresh; with no task running, cancel only closes it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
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
     * Inflates the options menu, keeps or removes the share and refresh actions by their flags,
     * and starts a deferred spinner now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here; with the refresh action removed it becomes null and
        // later spinner requests stay pending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (spinnerPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is passed on to the base class's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels an info lookup still running and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
    }

    /**
     * Handles toolbar items; anything not marked handled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so the rebuilt list reopens at the
                // same row.
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items count as handled only when a list exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Share text prefers the service's now-playing text, skipping the no_track placeholder
            // and adding the uri of a remote item; without a loaded service track it falls back to
            // the list's current item, then to the station name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The placeholder text is not worth sharing, so it leaves nowPlaying empty.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null) {
                        // A remote item's uri is appended even when no title text was found, in
                        // which case it is the whole text.
                        if (selectedItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += selectedItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // A current index of -1 leaves nowPlaying empty, which leads to the
                    // station-name fallback.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();

                        nowPlaying = buildNowPlayingText(selectedItem);
                    }
                }

                // The fallback keeps the shared text from ever being empty.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;
        }

        if (result) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the list position on every pause and clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields before it is shown, and for the progress
     * dialog starts the lookup that will feed it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (infoDialogView != null) {
                    TextView title = (TextView) infoDialogView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                    View artistLine = infoDialogView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown only when its value is
                    // non-empty and hidden otherwise; artist, album, year, stream and description
                    // all follow this rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                    View albumLine = infoDialogView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                    View yearLine = infoDialogView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                    View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a post so it runs after the
                            // new text has been laid out.
                            final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
            }
        } else if (id == 3) {
            // Dialog 3 with a pending item starts the lookup suited to the item; without one the
            // progress dialog is removed.
            final AudioItem updateableItem = pendingInfoItem;
            if (updateableItem != null) {
                // Live streams use AudioLoader unless the uri matches lastBadHtml, in which case
                // the dialog opens at once with empty stream info.
                if (updateableItem.type.isLive()) {
                    if (isNewHtml(updateableItem.uri)) {
                        pendingInfoItem = updateableItem;
                        AudioLoader task = new AudioLoader(new Audio259606LoadCallbackImpl(this, updateableItem));
                        trackInfoTask = task;
                        task.execute(new String[]{updateableItem.uri});
                    } else {
                        showTrackInfo(updateableItem, TrackInfo2.empty());
                    }
                } else {
                    pendingInfoItem = updateableItem;
                    Audio259606TrackInfoReadyListener listener = new Audio259606TrackInfoReadyListener(this, updateableItem);

                    // Assets are opened through the AssetManager; the other branch passes the uri
                    // as a string to FileInfoTask.
                    if (updateableItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;

                        // Asset file, optionally inside the playlist's folder
                        try {
                            String uri = updateableItem.uri;
                            // A non-empty playlist folder is prepended; for example folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath != null && !"".equals(assetPath)) {
                                uri = assetPath + "/" + uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            final AudioItem itemFinal = updateableItem;

                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(itemFinal, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{updateableItem.uri});
                    }
                }
            } else {
                // The removal is posted, not done inline, so it runs after onPrepareDialog
                // returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF is the default choice if the mode matches no case.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the action numbers chosen in requestStorageAndSave; with the
     * storage grant the stored track is set as the matching sound type. Other codes go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared for every request code, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity returns from stopped, an expandable list is refreshed: ads are refreshed,
     * an EXPANDED status expands again, and a SAVED status reloads the file with a one-day max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio259606_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the pending lookup, spinner and refresh flags and the title
     * text under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is open; otherwise the last
        // stored value is written.
        if (showingTrackInfo) {
            if (infoDialogView != null) {
                View scrollView = infoDialogView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", spinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player once per start, registers the three receivers if they are absent, and
     * redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        // The START intent binds with BIND_AUTO_CREATE, so the service is created if needed; the
        // bind-requested flag blocks a duplicate bind until onStop.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.pelvario.chinesenew.yearsong.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers for state, now-playing text, position, track-change and error broadcasts; each
        // receiver is null-checked so a second onStart without onStop does not register it twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for every outcome of the manager's load, save and expand work.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are redrawn at once, before the service connects, from whatever service
        // reference is still held.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds, unregisters the receivers and stops the blink and spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio259606_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also happens when the bind was requested but not yet connected, and both flags
        // are cleared so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        if (blinker != null) {
            blinker.stop();
        }

        // Cached views are dropped so the next refresh looks them up and rewrites the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control bar background alone; the text colour is applied in any
     * case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarColor = swatch;

            /* Set control bar background to match toolbar */
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records with the playlist in the background: it clears
     * download flags that cannot be confirmed, starts queued downloads when auto-download is on,
     * and sets per-track playing states. It returns whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose fields are read from the background thread; it must be set before
         * execute.
         */
        Audio259606 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When CachePolicy.isCachingAllowed() is false, no download can be confirmed, so
                // every downloaded flag met below is cleared.
                boolean isWifi = CachePolicy.isCachingAllowed();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSameTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item is used only when it plays this list; otherwise
                    // AudioItem.empty() stands in for it.
                    AudioItem currentItem = (isSameTrack ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int size = activity.playlist.size();

                    // Each item is checked only while the task is not cancelled; after
                    // cancellation the loop runs to the end without doing anything.
                    for (int i = 0; i < size; ++i) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrentTrack = item.isSameTrack(currentItem);

                                if (activity.cacheService.contains(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);

                                    // For example, an item flagged downloaded whose cache file is
                                    // missing is set to not downloaded, and the list is marked for
                                    // a redraw.
                                    if (cacheItem.downloaded) {
                                        boolean verifiedDownload = isWifi && activity.isFileCached(uri);
                                        if (!verifiedDownload) {
                                            activity.cacheService.setDownloaded(uri, false);
                                            needsRefresh = true;
                                        }
                                    }

                                    CacheItem.CacheState status = cacheItem.state;
                                    // A QUEUED item starts downloading only when auto-download is
                                    // on and the item is downloadable and not live.
                                    if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable()) {
                                            if (!item.type.isLive()) {
                                                activity.cacheService.startDownload(item.uri, false, false);
                                            }
                                        }
                                    } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                        // PLAYING or STREAMING is reset to STOPPED for any track
                                        // that is not the service's current track on this list.
                                        if (!isSameTrack || !isCurrentTrack) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            needsRefresh = true;
                                        }
                                    }
                                }

                                // The service's current track on this list gets STREAMING or
                                // PLAYING while it plays, or PAUSED while paused; each change asks
                                // for a redraw.
                                if (isSameTrack && isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            needsRefresh = true;
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            needsRefresh = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the downloaded flags are checked.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.cacheService.contains(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);

                                    if (cacheItem.downloaded) {
                                        boolean verifiedDownload = isWifi && activity.isFileCached(uri);
                                        if (!verifiedDownload) {
                                            activity.cacheService.setDownloaded(uri, false);
                                            needsRefresh = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            boolean result = new Boolean(needsRefresh);

            return result;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object r) {
            final Boolean result = (Boolean) r;

            // The list redraws only when the task finished normally and reported a change.
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions sent after SetRingtoneService
     * runs.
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
     * Takes the manager's results: a loaded or expanded list replaces the activity's list and is
     * pushed to the service, a missing saved list triggers an expansion, and expansion errors stop
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Gives the service a new list while keeping its place: if the service plays a different
         * version of the same list, its current track is found again in the new list, and its
         * playback state is copied over before the new list is handed over.
         */
        private void syncPlaylistToService(Playlist newPlaylist) {
            if (audioService != null) {
                if (newPlaylist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null) {
                        Playlist.verifyState();
                        // Callers have already set playlist to newPlaylist, so this compares the
                        // service's list with the new one.
                        if (!servicePlaylist.isEqualTo(playlist)) {
                            // A service list that is neither equal to nor the same list as the new
                            // one belongs elsewhere, and the method returns without touching it.
                            if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                                return;
                            }

                            // The service's index is trusted only while it still points at the
                            // item the service is playing.
                            int currentIndex = servicePlaylist.getCurrentIndex();

                            if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                                // Indices do not match. Try to match by content.
                                AudioItem serviceItem = audioService.getCurrentItem();
                                if (serviceItem != null) {
                                    // Otherwise the item is looked up in the new list, first by
                                    // indexOf and then by its uri; a result of -1 leaves the new
                                    // list's index unchanged.
                                    currentIndex = newPlaylist.indexOf(serviceItem);
                                    if (currentIndex == -1) {
                                        currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                                    }
                                } else {
                                    currentIndex = -1;
                                }
                            }

                            if (newPlaylist.isValidIndex(currentIndex)) {
                                newPlaylist.setCurrentIndex(currentIndex);
                            }
                        }

                        // Copying the state keeps the new list's paused or playing state in line
                        // with the service.
                        newPlaylist.playbackState = audioService.getPlaybackState();
                    }

                    // The hand-over resets startIndex to 0.
                    audioService.setPlaylist(newPlaylist);
                    audioService.startIndex = 0;
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or
                // isSamePlaylist matches it with the previous activity list.
                boolean isSameTrack = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isSameTrack = true;
                    }
                }

                // Stored modes are read first and applied to the new list, so a loaded file cannot
                // override the user's current shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio259606_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Pushed to the service before the adapter is rebuilt, so setupRecyclerView's
                    // checks see the updated service list.
                    syncPlaylistToService(playlist);

                    setupRecyclerView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager at once.
                    savePlaylist();

                    // When isSameTrack is true the list is set on the service here as well,
                    // whether or not syncPlaylistToService returned early.
                    if (isSameTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After a load the controls are redrawn and, for a paused list, the time label
                    // starts blinking.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built from scratch by expanding.
                expandPlaylist();
            } else if ("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load except that nothing is saved here, since the expand request
                // already asked the manager to save, and the spinner is stopped at the end.
                boolean isSameTrack = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isSameTrack = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio259606_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    setupRecyclerView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSameTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING is acted on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service is playing this
     * screen's list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.STATE");
                    intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name an AudioService.PlaybackState constant; valueOf
                    // throws for a missing or unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Stopped resets the bar and time to zero, shows Play, stops blinking, and
                        // blanks a real title, leaving the no_track placeholder as is.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the coming title and the Pause button at once and resets
                        // the position to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // Playing redraws the controls from the service, which also restarts the
                        // once-a-second poll.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows Play and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }

                    // After any state change the list is redrawn so row indicators match the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED".equals(action)) {
                    // Seek position changes move the bar and time label only if the seek bar
                    // reference is still cached.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no_track placeholder.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            // While stopped, a real title is replaced by an empty string, matching
                            // the Stopped handling above.
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    trackTitle = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(trackTitle);
                } else if ("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.pelvario.chinesenew.yearsong.broadcast.ERROR".equals(action)) {
                    // A non-null error message takes the place of the title.
                    String errorMessage = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
