/*
 * Lists one playlist of tracks, drives a bound AudioService to play them, and keeps the on-screen
 * controls, seek bar and track list in step with that service. The playlist is either built
 * directly from resource arrays or loaded and expanded by the Audio259616_PlaylistManager service,
 * which hands its result back through a static cached playlist plus a broadcast caught by
 * PlaylistManagerReceiver. Playback state reaches the screen through AudioServiceReceiver
 * broadcasts, and most service-facing updates are gated on isPlayingCurrentPlaylist, so playback
 * of another list leaves this screen alone. Shuffle and repeat modes persist in a shared
 * preferences file and are copied to both the local playlist and the service's. Context-menu
 * actions set a track as ringtone, notification or alarm after a chain of settings and storage
 * permission steps, share a description, or fetch track info shown in two numbered dialogs.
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
 * The class is its own click listener for the control buttons, and it receives row clicks and row
 * context menus from AudioListAdapter.
 */
public class Audio259616 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean autoRetryEnabled = true;

    /**
     * Shared by every instance of the class; here it only answers isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sharedActivityHelper = new AndromoActivity.ActivityHelper();

    /**
     * onServiceConnected sets audioServiceBound. serviceBindRequested is set when bindService is
     * called and lets onStart skip a second bind before the first connection arrives. onStop
     * clears both together.
     */
    private boolean audioServiceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Null until onServiceConnected, and onDestroy sets it back to null, so nearly every method
     * checks it before use.
     */
    private AudioService audioService;  // Bound service
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    /**
     * Filled in only by cacheServiceConnection. While it is null, the download and delete actions
     * send intents to AudioCacheService instead, and cachedFileExists answers false.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last primary color from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last put on the track title view. It survives recreation through the saved
     * state, and it is compared with the no_track string to decide whether to blank the title when
     * playback stops.
     */
    private String statusText;
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * These fields hold the content for the track info dialog (id 2). showTrackInfo or the
     * TrackInfoTask listener fills them, onPrepareDialog reads them, and they are saved and
     * restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfoItem;         // When getting track info, the item for which we're getting the track info
    TrackInfoTask trackInfoTask;             // Track info task, if active, otherwise null

    /**
     * Saved to the bundle and restored from it under "LastBad7Html". A live item whose URI equals
     * this value gets empty info instead of an AudioLoader run.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;        // Is this a playlist that needs to be expanded?
    /**
     * When true at connection time or during refreshList, playback starts at track 0. onCreate
     * starts it as false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;

    /**
     * onCreate looks up recyclerView, and playTrack and AudioServiceReceiver then use it without
     * null checks, so those must not run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps the refresh item. showRefreshAction falls back to
     * setting progressWhenReady when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * A pending request to show the refresh progress. onCreateOptionsMenu applies it once the menu
     * item exists, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up. Its OK button or a cancel clears it, and it is saved so the
     * dialog content can be restored.
     */
    boolean showingTrackInfo;

    private Playlist playlist;                      // The current playlist

    private CacheLoader cacheConnection;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means unset. onCreate replaces it with ColorUtils.getDefaultColor, and the color's name
     * fills the share text when no track description is available.
     */
    int listeningToColor = -1;

    /**
     * pendingRequestCode holds the action code (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionCode holds the track index. They carry the request across the asynchronous
     * permission steps, and -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * showToast reuses this one Toast, so quick repeated messages replace each other instead of
     * queuing.
     */
    private Toast toast = null;

    /**
     * defaultIconColor tints the transport buttons and time labels. accentColor tints the shuffle
     * and repeat indicators in their inactive states. applyThemeColors recalculates both.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Switches for the context menu entries and the share action. Nothing in this class assigns
     * them, so they keep these values.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds share text from an item: the title, then whichever of artist, album and year are
     * present, in parentheses and joined by ", ", then the URI for remote items. With no title it
     * falls back to the URI alone. Example: title "T", artist "X", no album, year "Y" gives "T (X,
     * Y)". The result is wrapped in the listening_to format string, or is "" when nothing was
     * found.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            // The metadata block is added only after a non-empty title.
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum)
                            text += ", " + album;

                        if (hasYear)
                            text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // Remote items also append their URI, separated by a space.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";

                    text += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        // Empty text stays "", so callers can detect it and substitute their own fallback.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Each tick of the timer flips timeCurrentView between visible and invisible, which makes the
     * elapsed time blink. blinkVisible holds the state the next tick applies, and nothing happens
     * while the view has not yet been looked up.
     */
    private boolean blinkVisible = false;
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs after the write-settings step. It stores the pending action and track, then does one of
     * three things: explains and asks for WRITE_EXTERNAL_STORAGE, asks directly, or, if access is
     * already granted, performs the action at once. A system grant or denial comes back through
     * onRequestPermissionsResult with the same request code.
     */
    private void requestStoragePermission(int requestCode, int permissionCode) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = permissionCode;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial. In that case
            // the confirm dialog's OK button issues the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio259616.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // showConfirmDialog also routes its negative button here, so Cancel
                            // clears the pending action just as dismissing the dialog does.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onConfirm, onCancel);
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else {
            // Access is already granted. Request codes 1, 2 and 3 map to the three RingtoneManager
            // types and are applied to the track index stored just above.
            switch (requestCode) {
                case 1:
                    setItemAsRingtoneType(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtoneType(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtoneType(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Only this granted branch clears the pending values. The other branches leave them
            // for the dialog or the permission callback.
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAgeMillis passed
     * as the maximum age of the saved copy. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.action.LOAD", null, this, Audio259616_PlaylistManager.class);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259616_playlist.json");
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows the result of AudioLoader for a live item, posted to the main handler. A null or
     * empty TrackInfo2 leaves only the item's title. Otherwise the name goes two lines below the
     * title, and the shoutcast section gets five lines: online status, current and unique
     * listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing these first marks the lookup as finished, even though the dialog change is only
        // posted for later.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            // Posting to the handler makes the dialog and field changes run on the UI thread,
            // whatever thread calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the progress dialog and drops it, so it is rebuilt the next time
                    // it is shown.
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // Checks for null and also compares by reference with the shared empty
                    // instance.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        trackInfoShoutcast =
                                ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Stream info has no artist, album or year, so those fields are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog for id 2 copies the fields just set into the dialog's views.
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share onOk, which tells them apart by its which argument (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). onCancel covers the back key or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
        .setPositiveButton(android.R.string.ok, onOk)
        .setNegativeButton(android.R.string.cancel, onOk)
        .setOnCancelListener(onCancel)
        .create()
        .show();
    }

    /**
     * Shows the pause button only when the service is playing and its list is this screen's list;
     * otherwise the play button shows. Both views are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingCurrent = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies a shuffle mode to both this screen's playlist and the service's, updates the
     * indicator, persists the mode name under PLAYLIST_MODE, and optionally shows a confirmation
     * toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String confirmation) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // This local variable shadows the field, so this.playlist below refers to the screen's own
        // list.
        Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;

        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service list has the same tracks as the screen's list, it is not
                // shuffled a second time. Otherwise, or when the screen has no list, the service
                // list is shuffled on its own.
                if ((this.playlist != null) ? !playlist.hasSameTracks(this.playlist) : true)
                    playlist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = Audio259616.this.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes to storage before returning.
                prefsEditor.commit();
            }
        }

        if (confirmation != null && confirmation.length() > 0)
            showToast(confirmation);
    }

    /**
     * The tint reflects the mode: the accent color for SEQUENTIAL and the default icon color for
     * SHUFFLE.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps whatever drawable is already set and only changes the tint.
                case SHUFFLE:
                    indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks a drawable and tint for each repeat mode. OFF uses the plain repeat icon in the accent
     * color. ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both in the default
     * icon color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (newMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(primaryColor);
                    indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local list, updates the indicator, and persists
     * the name under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String confirmation) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = Audio259616.this.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if (confirmation != null && confirmation.length() > 0)
            showToast(confirmation);
    }

    /**
     * onPrepareDialog consults this before starting an AudioLoader for a live item.
     */
    private boolean hasNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    // Returns true if the cached copy of the given URI exists on disk.
    private boolean cachedFileExists(String uri) {
        // The path comes from the cache service, so without a bound cache service the answer is
        // always false.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Runs before the storage step when the app may not change system settings. OK opens the
     * system screen with request code 50, and onActivityResult then continues with
     * requestStoragePermission if access was granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int permissionCode) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = permissionCode;

        DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.pelvario.chinesenew.yearsong"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onConfirm, onCancel);
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If either the service or the new list is null, nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePl = audioService.getPlaylist();

            if (servicePl != null) {
                Playlist.verifyState();

                // Callers have already set the field playlist to newPlaylist, so this branch runs
                // when isEqualTo says the service still holds another instance. When it holds this
                // one, only the playback state is copied below.
                if (!servicePl.isEqualTo((Object) playlist)) {
                    // If the service is busy with a list that is not the same as this one, the method
                    // returns before setPlaylist. Loading or expanding this screen's list
                    // therefore never replaces what the service is playing.
                    if (!servicePl.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only if it points at the item the
                    // service reports as current. Otherwise the current item is searched for in
                    // the new list, first as an item and then by URI. Example: the service list
                    // says 3 but the current item sits at 5 in the new list, so the new list's
                    // index becomes 5.
                    int index = servicePl.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameTrack(servicePl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index the new list rejects, such as -1, leaves the new list's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copied whether or not the lists were equal, so the rows show the service's
                // playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 everywhere this class hands the service a list.
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * newColor -1 means there is no swatch. The icon color then comes from the toolbar theme's
     * style, and keeps its previous value if that theme attribute is absent. Any other value is
     * used directly. The accent starts as the icon color and is then derived from the same theme
     * and the icon color.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                int defaultColor = ThemeUtils.getThemeStyle(this, themeId);
                defaultIconColor = ThemeUtils.getStyleColor(defaultColor);
            }
        }
        else {
            defaultIconColor = newColor;
        }

        accentColor = defaultIconColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            int defaultColor = ThemeUtils.getThemeStyle(this, themeId);
            accentColor = ThemeUtils.getSecondaryColor(defaultColor, defaultIconColor);
        }

        // Transport buttons and time labels get the icon color. The shuffle and repeat indicators
        // get the accent, which updateShuffleIndicator and updateRepeatIndicator may change later.
        ImageView img = (ImageView)findViewById(R.id.play);

        if (img != null)
            img.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.pause);

        if (img != null)
            img.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(defaultIconColor);

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(defaultIconColor);

        img = (ImageView)findViewById(R.id.prev);

        if (img != null)
            img.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.next);

        if (img != null)
            img.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.indicator_shuffle);

        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.indicator_repeat);

        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null)
            tv.setTextColor(defaultIconColor);
    }

    /**
     * Checks run in this order: external storage is mounted, there is a playlist, the track index
     * is valid, the track is not a live stream, and, for ringtones, the device has phone service.
     * Only when all pass is SetRingtoneService started with the item, the playlist folder and the
     * type. Each failed check shows its own long toast.
     */
    private void setItemAsRingtoneType(int trackIndex, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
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

    /**
     * The view is found once and cached in the field. onStop does not clear this cache, unlike
     * trackTitleView and seekBar.
     */
    private void setTimeTotal(String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    /**
     * Starts playback at a row. The local list's cursor moves to the index, the service gets this
     * whole list with auto-play off, and a play intent carrying the index is sent. recyclerView
     * must already exist, because its adapter supplies the item.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        // If the adapter has no item at this position, the method does nothing beyond moving the
        // cursor.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes bindSeekBar look it up again and set the
                // title from the service.
                trackTitleView = null;

                // When not yet bound, the same play intent is used to bind. Once bound, only the
                // seek bar is rewired.
                if (!audioServiceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    bindSeekBar();
                }
            }
        }
    }

    /**
     * On connection, the binder yields the AudioService instance and the seek bar is wired. The
     * screen's list and the service's list are then reconciled, and the mode indicators are
     * redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            audioServiceBound = true;
            bindSeekBar();

            // A paused service stops the elapsed-time blink.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A non-empty service list that is the same as this one is adopted, so activity and
                // service share one Playlist object and its current index. A different non-empty
                // list is left alone. A null or empty one is replaced with this activity's list.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn from the stored preferences, not from the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * On connection the cache service is asked to load this screen's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio259616_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheConnection = null;
        }
    };

    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * This is the view the blink timer toggles, so the blink has no effect until this first lookup
     * happens.
     */
    private void setTimeCurrent(String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    /**
     * Always returns "audio_event": "Audio" lower-cased with the suffix added.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Also records the text in statusText, so it can be saved across recreation and compared with
     * no_track.
     */
    private void setTrackTitle(String newValue) {
        statusText = newValue;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newValue);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     * The skeleton playlist handed over through setCachedPlaylist carries the key, source, stored
     * modes and owner class name.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio259616_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio259616/playlist_740839_633959_259616";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Playlist pl = expander.build();
        Audio259616_PlaylistManager.setCachedPlaylist(pl);

        i.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259616_track_files);
        i.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259616_track_titles);
        i.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259616_track_descriptions);
        i.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259616_track_types);
        i.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259616_playlist.json");
        i.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(i);

        // Show the title bar progress indicator.

        showRefreshAction();
    }

    /**
     * Puts the current playlist into the list adapter, creating the adapter on first use, then
     * scrolls to the row saved by savePlaylistState. With a pending refresh, it starts track 0
     * when the service is stopped, or when it is paused on a different list.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity is passed three times: as the context, the row click listener and
                // the context-menu listener.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio259616));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved position.

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                // getPreferences is this activity's own preference file, separate from the shared
                // file that holds the modes. A missing entry means scrolling to row 0.
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isPlaylistShared = playlist.isSamePlaylist(audioService.getPlaylist());

                // A service that is playing, or paused on this same list, is left alone so the
                // refresh does not interrupt it.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistShared)) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode and defaults to OFF. valueOf throws IllegalArgumentException if
     * the stored name matches no constant. The fallbacks to the playlist, the service and OFF
     * apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = Audio259616.this.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }

        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Follows the same pattern for shuffle, defaulting to SEQUENTIAL under the key PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = Audio259616.this.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }

        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index, to
     * the activity's preferences. It is called from onPause and before a manual refresh, so
     * refreshList can scroll back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // The layout manager returns -1 when no row is completely visible, and that is stored
            // as 0.
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Gate for all service-facing UI: true only when the service is bound and its list is the same as
     * this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the write-settings access needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A null TelephonyManager counts as having phone service. Only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu item does not exist
     * yet, progressWhenReady is set instead, and onCreateOptionsMenu calls this method again once
     * the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a later menu creation does not restart the progress.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar again. Only when the service plays this list does it enable the bar,
     * copy the duration, position and times from the service, start the once-a-second updater
     * while playing, and install a listener that seeks on user drags. Otherwise the bar is
     * disabled.
     */
    void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack() == true) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only when the cached view was cleared, as playTrack and
                    // onStop do, so a newer title from a broadcast is not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    // A position or duration of -1 means unknown, and the label then reads "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int dur = audioService.getDuration();

                    if (dur != -1) {
                        setTimeTotal(TimeFormatter.format(dur));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The updater reposts itself while the service plays, so one post here
                        // keeps it running.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set by code also triggers this callback
                        // and is ignored here.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // The label follows the drag even when the service plays another
                                // list.
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Unused
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Unused
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service position every 1000 ms while it plays. Once isPlaying turns false the
     * updater stops rescheduling, and only bindSeekBar or a Playing broadcast starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Publishes the current playlist through the manager's static cache, then asks the manager to
     * write it to the JSON file. PLAYLIST_SAVED reports completion.
     */
    private void savePlaylistAsync() {
        Intent i = new Intent("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.action.SAVE", null, this, Audio259616_PlaylistManager.class);
        i.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259616_playlist.json");
        Audio259616_PlaylistManager.setCachedPlaylist(playlist);
        this.startService(i);
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the cached playlist with the
     * stored modes, reconcile it with the service and refresh the list. NOT_LOADED triggers an
     * expansion, and an ERROR with the ERROR_EXPANDING status stops the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist, before it is replaced. A service that holds
                // no list counts as the same.
                boolean sameAsService = true;

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameAsService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio259616_PlaylistManager.getCachedPlaylist();

                if (pl != null) {
                    // The stored modes override whatever modes the cached copy carried.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded path writes the list back here. Expansion is started with
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylistAsync();

                    // audioService is non-null here, because sameAsService is false whenever it is
                    // null.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindSeekBar();

                    // A paused service stops the blink, as in onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            }
            else if ("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Request playlist expansion.

                expandPlaylist();
            }
            else if ("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = true;

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameAsService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio259616_PlaylistManager.getCachedPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress indicator is hidden whether or not a playlist arrived.
                hideRefreshAction();
            }
            else if ("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Every
                    // status other than ERROR_EXPANDING is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Background pass that reconciles the cache entries with the playlist and with playback. It
     * clears stale downloaded flags, starts queued downloads, and marks the current track as
     * playing, streaming or paused. It returns whether anything changed, so onPostExecute can
     * redraw the rows on the UI thread.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * The activity whose fields the task reads. It must be set before execute.
         */
        Audio259616 owner;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(final Object[] objects) {
            boolean statusChanged = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both flags come from CachePolicy: removeUnused holds whether caching is allowed,
                // and downloadQueued holds whether auto-download is enabled.
                boolean removeUnused = CachePolicy.isCachingAllowed();
                boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isPlayingThis = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // For a list the service is not playing, the current item is an empty item,
                    // and isCurrentItem compares each track against it.
                    AudioItem currentItem = isPlayingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();

                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                // A downloaded flag is cleared unless caching is allowed and the
                                // cached file exists on disk. Example: the flag is set and caching
                                // is allowed, but the file is gone, so the flag is cleared.
                                if (cacheItem.downloaded && !(removeUnused && owner.cachedFileExists(uri))) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    statusChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued entry starts downloading only when auto-download is on
                                // and the item is a downloadable track that is not live.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                           (!isPlayingThis || !isCurrentItem)) { // If it's playing, and we're playing a different track, set it to STOPPED.
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    statusChanged = true;
                                }
                            }

                            // The current track's state is then set from the service, even when
                            // the cache held no entry for it.
                            if (isPlayingThis && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        statusChanged = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        statusChanged = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flags are reconciled.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (owner.audioCacheService.contains(uri) && owner.audioCacheService.getItem(uri).downloaded
                                    && !(removeUnused && owner.cachedFileExists(uri))) {
                                owner.audioCacheService.setDownloaded(uri, false);
                                statusChanged = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService acs = owner.audioCacheService;
            }

            return new Boolean(statusChanged);
        }

        @Override
        protected final void onPostExecute(final Object o) {
            Boolean statusChanged = (Boolean) o;

            // Skipped when the task was cancelled, so no redraw follows onStop.
            if (isCancelled() == false && statusChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Relays AudioService broadcasts to the controls. Every broadcast is ignored unless the
     * service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.STATE");
                    int pt = intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a name that matches no state. A missing extra gives null,
                    // which also throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                    switch (state) {
                        // Pausing stops the blink and leaves the elapsed time visible.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }

                            if (timeCurrentView != null) {
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Playing rewires the seek bar, which also restarts the position updater.
                        case Playing:
                            bindSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing already shows the pause button and resets the position display
                        // to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeCurrent("0:00");
                            break;
                        // A stopped service resets the bar and the time. The seek bar is looked up
                        // again because onStop clears it.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(Audio259616.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // The rows are redrawn after any state change so each one shows its playing
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        // Causes onBind() to be called for every visible item
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setTimeCurrent(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String now_playing_text = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track. A real text that arrives while the service
                    // is stopped is blanked, unless the title already shows no_track.
                    if (now_playing_text == null || now_playing_text.length() == 0)
                        now_playing_text = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(Audio259616.this.getString(R.string.no_track))) {
                        now_playing_text = "";
                    }

                    setTrackTitle(now_playing_text);
                }
                else if ("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED".equals(action)) {
                    // Unused
                }
                else if ("com.pelvario.chinesenew.yearsong.broadcast.ERROR".equals(action)) {
                    String error_message = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE");

                    // Update the now playing text, possibly with an error message.
                    if (error_message != null) {
                        // A null message leaves the title unchanged.
                        setTrackTitle(error_message);
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            String event_name = getEventName();
            String activity_name = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Nothing is added for an index the playlist rejects.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry needs a real item. The other entries are added even without
                // one.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without phone service, since
            // setItemAsRingtoneType would refuse the request there.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio259616_activity_title);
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
        return sharedActivityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the grant
     * now holds and an action is pending, the storage step follows; otherwise the pending action
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

        if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPermissionCode);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this list to the service and plays its current index,
     * and pause and stop send the matching actions. Prev and next go through the service only when
     * it plays this list; otherwise they just move the local cursor. The indicators toggle shuffle
     * and step through the repeat modes.
     */
    @Override
    public void onClick(View v) {
        int id;

        if (v != null) {
            id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Falls back to track 0 when there is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event_name = getEventName();
                    String activity_name = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // Moving the local cursor does not start playback. The rows are redrawn to
                        // show the new current track.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, with a toast confirming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();

                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                // confirmation toast.
                switch (currentMode) {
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
     * The group id selects the action and the item id carries the track index, as set by
     * menu.add(group, index, ...) in onCreateItemContextMenu. Example: choosing the alarm entry on
     * track 4 arrives as group 3, id 4.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 means there is no track, and the item goes straight to the superclass.
        int childIndex = item.getItemId();
        boolean isHandled = true;

        if (childIndex != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // When the app may already write settings, the storage step runs directly.
                        // Otherwise the settings step runs first and resumes the storage step
                        // through onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, childIndex);
                        }
                        else
                            requestWriteSettingsPermission(1, childIndex);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, childIndex);
                        } else {
                            requestWriteSettingsPermission(2, childIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, childIndex);
                        } else {
                            requestWriteSettingsPermission(3, childIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(childIndex);

                            if (audioItem != null) {
                                String text = describeItem(audioItem);

                                // An empty description is replaced with the listening_to text
                                // filled with the color name.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ColorUtils.getName(this, listeningToColor));

                                // Create and start the chooser
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(childIndex);

                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Setting this item before showDialog(3) is what tells onPrepareDialog
                            // which track to look up.
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(childIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                // The third argument here is true, where group 12 passes false.
                                // This matches the AUTOPLAY extra sent when no cache service is
                                // bound.
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            }
                            else {
                                // Without a bound cache service the request goes by intent, which
                                // also starts the service.
                                Intent i = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", true);
                                this.startService(i);
                            }

                            String event_name = getEventName();
                            String activity_name = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(childIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            }
                            else {
                                Intent i = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", false);
                                this.startService(i);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(childIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: {
                    // Groups 14 and 15 both simply play the row.
                    playTrack(childIndex);
                    String event_name = getEventName();
                    String activity_name = getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(childIndex);
                    String event_name = getEventName();
                    String activity_name = getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop apply only when the service is playing this list and
                            // this row is its current track.
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(childIndex);

                            if (isCurrentTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(childIndex);

                            if (isCurrentTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean setProgress = false;

                        // For the current track, the service seeks to 0 and the cache progress is
                        // reset. For any other row, only the cache progress is reset, which needs
                        // the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(childIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(childIndex), 0);

                            setProgress = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(childIndex), 0);
                            setProgress = true;
                        }

                        if (setProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(childIndex);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent i = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", audioItem.uri);
                                this.startService(i);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups fall through to the superclass.
                    isHandled = false;
                    break;
            }
        } else {
            isHandled = false;
        }

        if (!isHandled) {
            isHandled = super.onContextItemSelected(item);
        }

        return isHandled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls and wires the click listeners and the list, then restores dialog
        // and status state. It then gets a playlist: from the manager when the manager is busy or
        // the list is expandable, or built directly from resources otherwise. It ends by attaching
        // ads and applying theme colors with -1 for the theme default.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio259616_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated layout keeps its own root id. onToolbarSwatchReady
            // later looks up R.id.music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);

            View contentView = stub.inflate();

            if (contentView == null)
                stub.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener((this));
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener((this));
        }

        // Obtain a reference to the recycler view

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A null result from the lookup above would throw here at setHasFixedSize.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset value, so any other value set before this point is kept.
        if (listeningToColor == -1)
            listeningToColor = ColorUtils.getDefaultColor(this);

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // Either a saved in-flight lookup or an open info dialog counts, and that controls the
            // load timeout below.
            gettingTrackInfo = gettingTrackInfoItem != null ? true : showingTrackInfo;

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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        pendingRefresh = false;  // No queued refresh requests yet...
        // True when the manager reports a load or expansion in progress. In that case its
        // broadcast will deliver the playlist, and nothing is started here.
        boolean playlistIsSaved = Audio259616_PlaylistManager.isLoadingOrExpanding(this);

        if (playlistIsSaved == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio259616_track_types, R.array.Audio259616_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. With a track info dialog open or being fetched, 0 is
                // passed as the maximum age instead.
                long timeout = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                startPlaylistLoad(timeout);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio259616/playlist_740839_633959_259616";
                expander = expander.addTracks(this, R.array.Audio259616_track_files, R.array.Audio259616_track_titles,
                                                  R.array.Audio259616_track_descriptions, R.array.Audio259616_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // On recreation the flags come from the bundle; on a fresh start they are recomputed
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio259616_track_types, R.array.Audio259616_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio259616_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        applyThemeColors(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track details from the trackInfo fields. Both OK and cancel clear
        // showingTrackInfo, so the dialog is not restored after rotation.
        if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept so onPrepareDialog and onSaveInstanceState can reach its text and
            // scroll views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        else if (id == 3) {
            // Dialog 3 is an indeterminate progress dialog, and onPrepareDialog starts the lookup
            // when it shows.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling interrupts the running task and drops the dialog. With no task
                    // running, the dialog just closes.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
        }
        else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the toolbar when showShareAction is set. The refresh item
        // is kept and remembered only when needRefreshAction is set, and a deferred progress
        // request is then applied to it.
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls an overload in the superclass that takes the inflater and a boolean.
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    protected void onDestroy() {
        // Cancels an outstanding info lookup and stops the blink timer, so neither touches this
        // activity afterwards.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        if (id == R.id.share) {
            // Share text prefers what the service is playing: its now-playing text unless it is
            // no_track, plus the URI of a remote item. With no service track it describes the
            // playlist's current item, and as a last resort it names the default color.
            String text = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, title);

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.isRemote()) {
                    if (text.length() > 0)
                        text += " ";

                    text += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                text = describeItem(audioItem);
            }

            if (text.length() == 0)
                text = getString(R.string.listening_to, ColorUtils.getName(this, listeningToColor));

            // Create and start the chooser
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(intent);
            result = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first so refreshList can restore it after the
            // expansion.
            savePlaylistState();
            expandPlaylist();
            result = true;
            String event_name = getEventName();
            String activity_name = getActivityTitleForAnalytics();
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle choices leave result false, so the superclass also receives the item.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            result = true;
        } else if (id == R.id.goto_current_track) {
            result = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }


        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        // Persists the scroll position and play state each time the screen leaves the foreground.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 it fills the views from the trackInfo fields. For dialog 3 it starts the
        // lookup for gettingTrackInfoItem: AudioLoader for live items, AssetTrackInfoTask for
        // assets and FileInfoTask otherwise.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tv != null) {
                        // A missing title shows the track_has_no_title text instead of an empty
                        // line.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            tv.setText(getString(R.string.track_has_no_title));
                        } else {
                            tv.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section's heading, divider and text are shown or hidden
                    // together, so an empty value leaves no gap.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Posted so the scroll happens after the dialog's layout, restoring
                            // the offset saved in onSaveInstanceState.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem audioItem = gettingTrackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    // hasNewBadHtml is true for any non-null URI other than lastBadHtml. That URI,
                    // or a null one, gets empty info without starting AudioLoader.
                    if (hasNewBadHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        AudioLoader streamInfoTask = new AudioLoader(new Audio259616LoadCallbackImpl(this, audioItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = audioItem;
                    // Runs when a metadata task finishes. It swaps dialog 3 for dialog 2, filled
                    // with the title, artist, album, year and description, and falls back to the
                    // playlist item's description when the file has none.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(AudioInfo info) {
                            removeDialog(3);
                            trackInfoTitle = info.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = ""; trackInfoDescription = info.description;

                            if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                                trackInfoDescription = audioItem.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            gettingTrackInfoItem = null;
                            trackInfoTask = null;
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTrackInfo = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTrackInfo;

                        try {
                            String assetName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Assets are looked up under the playlist folder when one is set.
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, for example when it is missing. The catch then drops the
                            // progress dialog.
                            AssetFileDescriptor assetFD = this.getAssets().openFd(assetName);
                            AssetFileDescriptor[] params = {assetFD};
                            assetTrackInfo.execute(params);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null)
                                handler.post(new Runnable() {
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // With no item to look up, the progress dialog is removed straight away.
                if (handler != null)
                    handler.post(new Runnable() {
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(id);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                int id = 0;
                Playlist.RepeatMode current = getRepeatMode();

                switch (current) {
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

                menuItem = submenu.findItem(id);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Result of the system storage prompt. A grant in the first result performs the pending
        // action for codes 1 to 3. In every case the pending action is cleared afterwards.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtoneType(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtoneType(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtoneType(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status triggers another
        // expansion, and a SAVED one starts a load that accepts a copy up to 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistExpanderStatus = Audio259616_PlaylistManager.readStatus(this);

            if (playlistExpanderStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistExpanderStatus == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same limit onCreate uses. The product
                // fits in an int before it is widened to long.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;  // 24 hours
                startPlaylistLoad(maxAgeMilliseconds);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the track info dialog content, the status text and the refresh flags. onCreate
        // reads the same keys back.
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        // The key must match the one read in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    // The scroll offset is captured only while the dialog is showing.
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // Bind to the audio service and register the receivers.
    @Override
    protected void onStart() {
        // Binds to the audio service, registers the three receivers and rewires the seek bar.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start cycle. serviceBindRequested covers the gap before
        // onServiceConnected runs.
        if (audioServiceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.pelvario.chinesenew.yearsong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);  // Bind to AudioService
        }

        // Each receiver is created and registered only if absent, and onStop unregisters it and
        // sets it to null, which keeps registration paired with the start-stop cycle.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter1 = new IntentFilter("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET");
            intentFilter1.addAction("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR");
            intentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter1);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter1 = new IntentFilter("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter1.addAction("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter1.addAction("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter1.addAction("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter1.addAction("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.broadcast.ERROR");
            intentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter1);
            }
        }

        // The seek bar stays disabled until the service connects and bindSeekBar runs again.
        bindSeekBar();
    }

    // Stop listening to service state changes, and unbind from the audio service.

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            boolean saved = Audio259616_PlaylistManager.isSavingOrExpanding(this);

            if (saved == false) {
                savePlaylistAsync();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // The connection is unbound even if the bind was only requested, so a bind still in
        // progress is undone too.
        if (audioServiceBound == true || serviceBindRequested == true) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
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

        // Dropping the cached views makes bindSeekBar and playTrack look them up again on the next
        // start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        // -1 means there is no swatch, and the controls keep their background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }

        // applyThemeColors treats -1 as a request for the theme default.
        applyThemeColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's success and error broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean handledIt = false;

            if ("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                handledIt = true;
            } else if ("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR".equals(action)) {
                handledIt = true;
            }
        }
    }
}
