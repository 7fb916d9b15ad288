/*
 * Runs a screen that lists one playlist of audio tracks and drives playback of it through a bound
 * AudioService, with play, pause, previous, next, shuffle, repeat and a seek bar. The playlist is
 * either built straight from resource arrays or, when those need expanding, obtained from
 * Audio259632_PlaylistManager, which loads, expands or saves it in the background; its broadcasts
 * reach PlaylistManagerReceiver, which installs the result in the list and merges it into the
 * service. onStart binds the service and registers three receivers, and onStop unbinds and
 * unregisters them. Service broadcasts reach AudioServiceReceiver, which updates buttons, title,
 * seek bar and the blinking time only while the service plays this playlist. Long-press actions
 * set a track as a ringtone, notification or alarm sound through a chain of write-settings and
 * storage permission steps, share a track, fetch track info into dialogs, or manage cached
 * downloads.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio259632 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * Managed dialog id handed to showDialog; onCreateDialog builds the info dialog and
     * onPrepareDialog fills it from the trackInfo fields. showTrackInfo passes the literal 2, so
     * the two must stay equal.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate progress dialog. Showing it is what starts a track info lookup,
     * because its onPrepareDialog launches the task; showTrackInfo and the cancel listener remove
     * it by the literal 3.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean logEnabled = true;
    /**
     * Shared by all instances of this screen; only isParentReachable asks it anything here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last toolbar swatch, painted as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle. It is saved with the instance state so the title comes
     * back after recreation, and the receivers compare it with the no_track string before clearing
     * the title.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and cleared in onDestroy, so it is null before the first
     * bind; most code that reaches the service checks it first, and the transport buttons do
     * nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters it and sets it back to null, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When null, cache actions from the context menu fall back to starting AudioCacheService with
     * an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the manager's loaded, not loaded, saved, expanded and error broadcasts; it follows
     * the same register and unregister rule as audioServiceReceiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a scan doesn't go on after the screen is hidden.
     */
    private CacheStateTask cacheStateTask;
    /**
     * View of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved with the instance state
     * and reapplied when the dialog is prepared; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections; a null or empty value hides that section's heading,
     * divider and text in onPrepareDialog. All six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is pending. It is saved as a
     * parcelable, and the progress dialog's onPrepareDialog reads it to choose the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live item whose uri equals this value skips the metadata lookup and gets empty info.
     * volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager. It picks loading over
     * direct building in onCreate, enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * While true, the next service connection or refreshList call starts track 0 and then clears
     * it.
     */
    private boolean pendingRefresh;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null before the menu exists or when refresh was removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before the refresh item existed; onCreateOptionsMenu
     * starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set in onCreate from playlistExpandable and
     * restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled;
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It can differ from the service's playlist, which is why many paths
     * compare the two with isSamePlaylist.
     */
    private Playlist playlist;
    private CacheLoader audioCache;
    /**
     * These views are looked up lazily by their setters; onStop drops seekBar and trackTitleView
     * so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no theme chosen yet; onCreate fills in ColorUtils' default, and sharing uses it for
     * its fallback text.
     */
    int themeIndex = -1;
    /**
     * pendingType and pendingPosition hold a set-as-sound request across the write-settings
     * screen, the rationale dialog and the permission request. -1 means nothing is pending, and
     * every exit path resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyColors once the theme or toolbar swatch is known.
     */
    private int activeColor = -536870913; // 0xdfffffff
    private int inactiveColor = -536870913; // 0xdfffffff
    /**
     * bindRequested stops onStart and playTrack from binding twice while a connection is still on
     * its way; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These switches decide which context menu and options menu entries appear and which context
     * actions run.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Current phase of the blink, flipped on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the main looper;
     * showTrackInfo and the lookup failure paths use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded when the screen was created.
     */
    private int lastRotation = -1;
    /**
     * Connection for AudioService; the bind itself is made by onStart or playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder binder)
        {
            // The binder carries the service in its service field. audioService must be assigned
            // before the helpers below, which all read it.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateSeekBar();
            isProgressTracking();
            // A service that is already paused when the screen connects starts the time blinking
            // at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                pauseBlink();
            if (playlist != null && audioService != null)
            {
                // Three cases: the service holds the same playlist, so this screen adopts the
                // service's instance and points the adapter at it so both share current index and
                // state; the service holds no tracks, so it receives this playlist; or it holds a
                // different playlist, which is left playing untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isReloadRequired());
                        isReloadRequired();
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isReloadRequired());
                }
                isReloadRequired();
                // A play request made before the bind completed now starts track 0, and the flag
                // is cleared so it runs only once.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are redrawn from the persisted modes.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Clearing the flag makes the next playTrack bind again.
            serviceBound = false;
        }

    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder binder)
        {
            // Same binder convention as audioConnection; once connected, the cache service is
            // asked for this screen's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio259632_cache.dat");
            isReloadRequired();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // The cached data reference is dropped together with the connection.
            cacheBound = false;
            audioCache = null;
            isReloadRequired();
        }
    };
    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run()
        {
            // INVISIBLE keeps the view's space so the controls don't shift while the
            // time blinks.
            if (currentTimeView != null)
            {
                // blinkOn true means this tick shows the time; false hides it.
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }

    });
    /**
     * Updates the seek bar and current time once per second. It re-posts itself after 1000 ms only
     * while the service reports playing, so it stops after a pause or stop until updateSeekBar or
     * a Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run()
        {
            if (audioService != null)
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    // A position of -1 means none is known and is shown as "0:00".
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    isProgressTracking();
                }
        }

    };

    /**
     * Builds the share text. Example: title "Intro", artist "Band", album "Live" gives "Intro
     * (Band, Live)". An item without a title uses its uri. Web URL items get the uri appended
     * after a space. A null item yields an empty text.
     */
    private String getNowPlayingText(AudioItem item)
    {
        // Starts empty; a null item, or one with neither a title nor a uri, ends empty and the
        // method returns "" without formatting.
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0)
        {
            String name = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Only the parts present go inside the brackets, joined by ", ". Example: title
            // "Intro", no artist, album "Live", year "1999" gives "Intro (Live, 1999)"; a title
            // with none of the three stays "Intro".
            if (hasArtist || hasAlbum || hasYear)
            {
                String s = name + " (";
                if (hasArtist)
                {
                    s = s + artist;
                    if (hasAlbum)
                        s = s + ", " + album;
                    if (hasYear)
                        s = s + ", " + year;
                } else
                if (hasAlbum)
                {
                    s = s + album;
                    if (hasYear)
                        s = s + ", " + year;
                } else
                if (hasYear)
                    s = s + year;
                name = s + ")";
            }
            nowPlayingText = name;
            if (item.isRemote())
            {
                if (nowPlayingText.length() > 0)
                    nowPlayingText = nowPlayingText + " ";
                nowPlayingText = nowPlayingText + item.uri;
            }
        } else
        if (item != null && item.uri != null && item.uri.length() > 0)
            nowPlayingText = item.uri;
        // The text is wrapped in the listening_to format only when non-empty, so callers can test
        // for "" and substitute their own fallback.
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, new Object[] {
            nowPlayingText
        });
    }

    /**
     * Last step before setAsSound. type is the menu group (1 ringtone, 2 notification, 3 alarm)
     * and doubles as the permission request code, so onRequestPermissionsResult can resume the
     * same request. The pending fields are stored first because every asynchronous path reads them
     * back later. With permission already granted the sound is set at once.
     */
    private void setWithStoragePermission(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;
        // Without permission there are two paths: if the system asks for an explanation, the
        // choice dialog runs first and only OK leads on to the request; otherwise the request is
        // made directly.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        // Any button other than OK drops the pending request.
                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the stored type, matching the direct request
                            // below.
                            ActivityCompat.requestPermissions(Audio259632.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingType);
                            break;

                        // -2 is the negative button, DialogInterface.BUTTON_NEGATIVE, so Cancel
                        // drops the pending request too.
                        case -2:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }

                };
                // Back or an outside touch cancels the dialog without any button, which must also
                // clear the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }

                };
                showChoiceDialog(message, listener, cancelListener);
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, type);
            }
        else
        {
            // Example: alarm from the context menu arrives as type 3 and calls
            // setAsSound(position, 4), the value getTypeName maps to the alarm sound; passing 3
            // through would make getTypeName throw on the paths that name the type.
            switch(type)
            {
            case 1:
                setAsSound(position, 1);
                break;

            case 2:
                setAsSound(position, 2);
                break;

            case 3:
                setAsSound(position, 4);
                break;
            }
            // Cleared right away because nothing asynchronous remains for this request.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the manager service to read the saved JSON playlist, passing a maximum age in
     * milliseconds: 86,400,000 (24 hours) from onRestart and a fresh onCreate, or 0 from onCreate
     * while track info state is being restored. PlaylistManagerReceiver installs a PLAYLIST_LOADED
     * result and answers PLAYLIST_NOT_LOADED by expanding the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.action.LOAD", null, this, Audio259632_PlaylistManager.class);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259632_playlist.json");
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields. A result is compared by reference with TrackInfo2.empty(), and
     * any non-empty result must return a non-null song title. Artist, album and year are always
     * cleared, so their sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 result)
    {
        if (result != null && result != TrackInfo2.empty())
        {
            // Example: item title "Radio" with song title "Tune" gives "Radio", two line
            // separators, then "Tune"; an empty song title leaves just "Radio".
            String lineDelimiter = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineDelimiter + lineDelimiter + result.getSongTitle();
            else
                trackInfoTitle = item.title;
            StringBuilder s = new StringBuilder();
            // Five lines joined by the line separator: online or offline by status, where any
            // non-zero status counts as online, then current with unique listeners, peak, maximum
            // and bitrate, each formatted by its string resource.
            trackInfoShoutcast = s.append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineDelimiter).append(getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)
            })).append(lineDelimiter).append(getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(result.peakListeners)
            })).append(lineDelimiter).append(getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(result.maxListeners)
            })).append(lineDelimiter).append(getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(result.bitrate)
            })).toString();
        } else
        {
            // No result, or the shared empty one, keeps only the item title and hides the status
            // section.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item in both cases.
        trackInfoDescription = item.description;
    }

    /**
     * Delivers a finished lookup. Clearing trackInfoTask and trackInfoItem first marks the lookup
     * done, so a state save after this point doesn't set up a restart of it. The dialog work is
     * posted to the main-thread handler, so a caller on another thread never touches the dialogs
     * directly.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 result)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        final AudioItem currentItem = item;
        final TrackInfo2 metadataResult = result;
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // Order matters: the progress dialog goes away, the fields are filled, then
                    // showDialog(2) runs onPrepareDialog, which reads those fields and
                    // showingTrackInfo.
                    removeDialog(3);
                    setTrackInfo(currentItem, metadataResult);
                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadataNeeded(currentItem.uri);
                }

            });
    }

    /**
     * Shuffle on only recolors with the active color and keeps the current drawable; off, or any
     * other mode, resets the shuffle icon and uses the inactive color.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } else
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else
            {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, redraws the indicator,
     * persists the mode under PLAYLIST_MODE for getShuffleMode, and shows the message when there
     * is one. The menu passes null, so no toast appears from there.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        Playlist servicePlaylist = null;
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled on its own only when its tracks differ from this
            // playlist's, or when this screen has no playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist)))
                servicePlaylist.shuffle();
        }
        setShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode right after reads the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon and are
     * told apart only by active versus inactive color.
     */
    private void setRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            if (mode == Playlist.RepeatMode.OFF)
            {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } else
            if (mode == Playlist.RepeatMode.ONE_TRACK)
            {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else
            if (mode == Playlist.RepeatMode.ALL_TRACKS)
            {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else
            {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
    }

    /**
     * Sets the mode on the service and on this playlist, redraws the indicator, and persists it
     * under REPEAT_MODE in the same preferences file getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        setRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean isPlaybackAllowed()
    {
        return true;
    }

    private static boolean isProgressTracking()
    {
        return false;
    }

    private static boolean shouldShowNowPlaying()
    {
        return true;
    }

    private static boolean isReloadRequired()
    {
        return false;
    }

    /**
     * Rebuilds the playlist from resources through the manager service. A descriptor with this
     * screen's key, the persisted modes and the owner class is stored in the manager's static
     * current playlist before startService is called. The extras name the four resource arrays and
     * ask for the result to be saved to the JSON file. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or onStop stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio259632_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio259632/playlist_740839_633959_259632";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio259632_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259632_track_files);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259632_track_titles);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259632_track_descriptions);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259632_track_types);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259632_playlist.json");
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the cache
     * service's path for that uri exists on disk.
     */
    private boolean isCachedAndExists(String uri)
    {
        boolean isCached = false;
        if (audioCacheService != null && uri != null && uri.length() > 0)
        {
            File cachedFile = new File(audioCacheService.getPath(uri));
            if (cachedFile.exists())
                isCached = true;
        }
        return isCached;
    }

    /**
     * Accepts only the sound types 1, 2 and 4; any other value, including the menu type 3, throws
     * IllegalArgumentException, so callers convert menu types first.
     */
    private String getTypeName(int type)
    {
        String typeName = null;
        switch(type)
        {
        case 1:
            typeName = getString(R.string.ringtone);
            break;

        case 2:
            typeName = getString(R.string.notification_sound);
            break;

        case 4:
            typeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * A null uri never needs metadata; any other uri does unless it equals lastBadHtml.
     */
    private boolean isNewMetadataNeeded(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of the set-as-sound chain when writing system settings isn't allowed, which
     * canWriteSettings only reports on API 23 and later. It stores the request, explains, and on
     * OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult continues from there.
     */
    private void showWriteSettingsDialog(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                default:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    settingsIntent.setData(Uri.parse("package:com.pelvario.chinesenew.yearsong"));
                    startActivityForResult(settingsIntent, 50);
                    break;

                // Cancel (-2) drops the request, like any other button except OK.
                case -2:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingPosition = -1;
            }

        };
        showChoiceDialog(message, choiceListener, cancelListener);
    }

    /**
     * Moves the service onto newPlaylist while keeping its place. A service without a playlist
     * gets newPlaylist directly. If the service's playlist equals this screen's, it is replaced
     * keeping only the playback state. Otherwise it is replaced only when it is the same playlist
     * as newPlaylist, after the current track is carried across; a different playlist makes the
     * method return and leaves the service alone.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.verifyState();
                if (!servicePlaylist.isEqualTo((Object)playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Example: the service index is 4 but item 4 is no longer its current item Y;
                    // Y is searched in newPlaylist first as an item, then by uri, and if found at
                    // 2 newPlaylist's current index becomes 2. An index isValidIndex rejects
                    // leaves newPlaylist's index unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // newPlaylist takes the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 after every setPlaylist on this screen.
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one showing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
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
     * swatch -1 means no toolbar text color yet, so the active color comes from the toolbar
     * theme's style if one is set; otherwise the swatch itself is used. The inactive color is
     * derived from the toolbar background and the active color, or equals the active color without
     * a toolbar theme. Transport buttons, title and times get the active color; shuffle and repeat
     * start inactive until their indicators are redrawn.
     */
    private void applyColors(int swatch)
    {
        if (swatch == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
        } else
        {
            activeColor = swatch;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            int toolbarBackground = ThemeUtils.getThemeStyle(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryColor(toolbarBackground, activeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView statusText = (TextView)findViewById(R.id.track_title);
        if (statusText != null)
            statusText.setTextColor(activeColor);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(activeColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(activeColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position with an item, not a
     * live stream, and a phone radio for ringtones only. Each failed check shows its own long
     * toast. The work itself runs in SetRingtoneService, which gets the item, the playlist folder
     * and the sound type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int position, int type)
    {
        String name = null;
        String state = Environment.getExternalStorageState();
        // "mounted" is Environment.MEDIA_MOUNTED, storage present with read and write access.
        if ("mounted".equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    AudioItem source = item;
                    int sourceType = type;
                    if (source.type.isLive())
                    {
                        name = getString(R.string.unable_to_set_live_stream, new Object[] {
                            getTypeName(sourceType)
                        });
                        Toast.makeText(this, name, Toast.LENGTH_LONG).show();
                    } else
                    if (!hasCellularPhone() && type == 1)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getTypeName(type)
            }), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Selects a track and asks the service to play it. The index is set on this playlist first,
     * then the whole playlist is handed to the service and a play intent with TRACK_INDEX is
     * started, so the service keeps running after unbinding until it is stopped. trackTitleView is
     * dropped so updateSeekBar fetches the now-playing title again. recyclerView must be set;
     * while audioService is null only the index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            trackTitleView = null;
            // Without a connection the same intent is used to bind; with one the seek bar is
            // updated at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is kept even when the view isn't found, so it is still saved with the instance
     * state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private static String getAudioEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call and reusing
     * it after. The row saved as listIndex by savePreferences is scrolled into view. A pending
     * refresh then plays track 0 when the service is stopped, or paused on a different playlist; a
     * playing service is left alone, and the flag is cleared whether or not it plays.
     */
    void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio259632));
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // getPreferences(0) is this activity's private preferences file, separate from the
            // shared AudioActivity file that holds the modes.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                    playTrack(0);
                pendingRefresh = false;
            }
        }
    }

    /**
     * The persisted value always wins and defaults to OFF when none is stored; the playlist and
     * service fallbacks below are reached only when the preferences object is null. valueOf throws
     * on a stored name that isn't a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's playback state name and current index. Nothing is saved before the layout manager
     * exists.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for most service-driven UI: true only with a service and a playlist that isSamePlaylist
     * reports equal to the service's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings is a special permission the user grants on a settings
     * screen; older versions are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Stops blinking and forces the time visible, so a stop that lands on an off tick doesn't
     * leave it hidden.
     */
    private void resumeBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE. PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, means no
     * phone radio; a missing TelephonyManager counts as having one.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view, or, when the menu isn't built yet, records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu built later doesn't start the animation.
     */
    void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Used on a Stopped broadcast to put the bar at 0 and the time at "0:00".
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on each call, since onStop drops it. Only while the service
     * plays this playlist is the bar enabled and filled: max from the duration, progress and times
     * from the service, the title fetched when its view was dropped, and the once-a-second updater
     * posted while playing. Otherwise the bar is disabled and keeps its values.
     */
    void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        String statusMessage = audioService.getNowPlayingText();
                        setTrackTitle(statusMessage);
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1, meaning none is known, shows "0:00".
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Drags seek the service only while it still
                // plays this playlist, but the time text follows the thumb either way; setProgress
                // calls from code arrive with fromUser false and are ignored.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                };
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the playlist over through the manager's static current playlist, then starts the SAVE
     * action; PlaylistManagerReceiver listens for PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent saveServiceIntent = new Intent("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.action.SAVE", null, this, Audio259632_PlaylistManager.class);
        String playlistFilename = "Audio259632_playlist.json";
        saveServiceIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio259632_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveServiceIntent);
    }

    private void pauseBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Both indicators follow the persisted modes, not the service's.
     */
    private void updateIndicators()
    {
        setShuffleIndicator(getShuffleMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * The flag means the service is playing. Pause is shown only while it plays this playlist;
     * otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean service)
    {
        boolean isPlaying = false;
        if (service && isPlayingThisPlaylist())
            isPlaying = true;
        else
            isPlaying = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Positions below 0, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0)
        {
            playTrack(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action and the item id carries the list position;
     * onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound and 4 share. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio, the same test setAsSound applies to
            // ringtones.
            if (showRingtoneOption && hasCellularPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio259632_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by showWriteSettingsDialog. If writing is now
     * allowed and a request is pending, the chain goes on to the storage permission step;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingPosition != -1)
                    setWithStoragePermission(pendingType, pendingPosition);
            } else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            Intent serviceIntent = null;
            switch (view.getId())
            {
                // Needs a bound service, so a tap before the connection arrives does nothing. The
                // playlist is handed over each time so the service plays this screen's tracks from
                // its current index, or from 0 without a playlist.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                // While the service plays this playlist it moves to the previous track itself;
                // otherwise only this playlist's current index moves and the list is redrawn, so
                // the next play starts there.
                case R.id.prev:
                    if (isPlayingThisPlaylist())
                    {
                        serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Same split as previous, advancing with the MANUAL reason.
                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Any mode other than SEQUENTIAL counts as on, so a tap then turns shuffle off.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        String toastMessage = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
                    } else
                    {
                        String toastMessage = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the toast names the
                    // new mode.
                    switch (repeatMode)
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
    }

    /**
     * The item id is the list position from onCreateItemContextMenu and the group id the action;
     * -1 and unknown groups go to super, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result;
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        AudioItem selectedItem;
        switch (item.getGroupId())
        {
        // Ringtone, notification and alarm share one chain: the write-settings permission first,
        // then the storage permission, then setAsSound. Each step stores the pending request so it
        // can resume after a system screen or dialog.
        case 1:
            if (showRingtoneOption)
                if (canWriteSettings())
                    setWithStoragePermission(1, itemId);
                else
                    showWriteSettingsDialog(1, itemId);
            break;

        case 2:
            if (showNotificationOption)
                if (canWriteSettings())
                    setWithStoragePermission(2, itemId);
                else
                    showWriteSettingsDialog(2, itemId);
            break;

        case 3:
            if (showAlarmOption)
                if (canWriteSettings())
                    setWithStoragePermission(3, itemId);
                else
                    showWriteSettingsDialog(3, itemId);
            break;

        // Sends the item's share text as a plain-text ACTION_SEND started directly; an item with
        // neither title nor uri falls back to a listening_to text built from ColorUtils.getName
        // for themeIndex.
        case 4:
            if (showShareOption)
            {
                Intent chooserIntent = null;
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        String nowPlayingText = getNowPlayingText(selectedItem);
                        if (nowPlayingText.length() == 0)
                            nowPlayingText = getString(R.string.listening_to, new Object[] {
                                ColorUtils.getName(this, themeIndex)
                            });
                        chooserIntent = new Intent("android.intent.action.SEND");
                        chooserIntent.setType("text/plain");
                        chooserIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (chooserIntent != null)
                    startActivity(chooserIntent);
            }
            break;

        // Only stores the item and shows the progress dialog; its onPrepareDialog starts the
        // lookup that ends in showTrackInfo.
        case 6:
            if (playlist != null)
            {
                selectedItem = playlist.getItem(itemId);
                if (selectedItem != null)
                {
                    selectedItem.type.isLive();
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            break;

        // Download with autoplay: the third startDownload argument and the AUTOPLAY extra are both
        // true here and both false in group 12. Live streams and items that aren't downloadable
        // are skipped. Without a bound cache service the request goes by intent to
        // AudioCacheService.
        case 11:
            if (playlist != null)
            {
                selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive())
                {
                    if (audioCacheService != null)
                        audioCacheService.startDownload(selectedItem.uri, false, true);
                    else
                    {
                        Intent serviceIntent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", selectedItem.uri);
                        serviceIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", true);
                        startService(serviceIntent);
                    }
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        case 12:
            if (playlist != null)
            {
                selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive())
                    if (audioCacheService != null)
                        audioCacheService.startDownload(selectedItem.uri, false, false);
                    else
                    {
                        Intent serviceIntent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", selectedItem.uri);
                        serviceIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
            }
            break;

        // Cancelling needs the bound cache service; there is no intent route.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                selectedItem = playlist.getItem(itemId);
                if (selectedItem != null)
                    audioCacheService.cancelDownload(selectedItem.uri);
            }
            break;

        // Groups 14 and 15 both play the track at the position.
        case 14:
            playTrack(itemId);
            getAudioEventName();
            getActivityTitleForAnalytics();
            break;

        case 15:
            playTrack(itemId);
            getAudioEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause here and stop in group 17 act only when the position is the current track of the
        // playlist the service is playing; auto play is turned off first.
        case 16:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Resets the stored progress of the track to 0, and when it is the current track of the
        // service's playlist the service also seeks to the start. The list is redrawn only when
        // something changed.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean modified = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    modified = true;
                } else
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    modified = true;
                }
                if (modified)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Deletes the cached file, directly or through a DELETE intent when the cache service
        // isn't bound.
        case 19:
            if (playlist != null)
            {
                selectedItem = playlist.getItem(itemId);
                if (selectedItem != null)
                    if (audioCacheService != null)
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                    else
                    {
                        Intent serviceIntent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", selectedItem.uri);
                        startService(serviceIntent);
                    }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        result = true;
        return result;
    }

    /**
     * Sets up the screen, then picks where the playlist comes from. The control bar is inflated
     * from its ViewStub and its buttons wired, then the RecyclerView is set up; it must exist
     * before refreshList or playTrack run. Saved state restores the track info fields, title and
     * refresh flags. If the manager is idle, an expandable playlist is loaded from its saved JSON,
     * otherwise it is built at once from the resource arrays; if the manager is busy, the screen
     * waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        boolean shouldExpandPlaylist;
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio259632_activity_title);
        ViewStub streamingControls = (ViewStub)findViewById(R.id.music_controls);
        if (streamingControls != null)
        {
            streamingControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id the inflated layout gives its root.
            streamingControls.setInflatedId(View.NO_ID);
            View inflatedView = streamingControls.inflate();
            if (inflatedView == null)
                streamingControls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes don't alter the RecyclerView's own size, so it can skip measuring itself
        // again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1)
            themeIndex = ColorUtils.getDefaultColor(this);
        shouldExpandPlaylist = false;
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // True when a lookup was pending or the info dialog was showing when state was saved.
            shouldExpandPlaylist = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // A new screen never inherits a pending refresh.
        pendingRefresh = false;
        if (!Audio259632_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio259632_track_types, R.array.Audio259632_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a fresh start passes 86,400,000 ms, which is 24 hours; a restore during
                // a track info lookup or with the info dialog open passes 0.
                long maxAge = !showingTrackInfo && !shouldExpandPlaylist ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio259632/playlist_740839_633959_259632";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio259632_track_files, R.array.Audio259632_track_titles, R.array.Audio259632_track_descriptions, R.array.Audio259632_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else
        {
            // After recreation these flags came from the bundle; only a fresh start while the
            // manager is busy computes them again.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio259632_track_types, R.array.Audio259632_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Audio259632_PlaylistManager.isExpanding(this);
            // While the manager expands, the refresh animation runs, or is deferred until the menu
            // exists.
            if (isExpanding)
                startRefreshAnimation();
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);
        // "window" is Context.WINDOW_SERVICE.
        WindowManager wm = (WindowManager)getSystemService("window");
        Display d = wm.getDefaultDisplay();
        if (d != null)
            lastRotation = d.getRotation();
        // -1 applies the theme's colors until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    /**
     * Builds the two managed dialogs. OK and cancel on the info dialog both clear
     * showingTrackInfo. Cancelling the progress dialog cancels the lookup task, clears the item so
     * no pending lookup is saved, and removes dialog 3 so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Inflated with a null parent because the AlertDialog supplies its own container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }

                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Share is shown as an action. Refresh stays only when the
     * playlist needs it, and a deferred refresh animation starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and clears the item and service references.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        // The list position is saved first so refreshList can restore it when the expanded
        // playlist arrives.
        case R.id.refresh:
            savePreferences();
            expandPlaylist();
            getAudioEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            } else
            {
                result = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            } else
            {
                result = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            } else
            {
                result = false;
            }
            break;

        // Text source order: the service's now-playing text unless it is empty or the no_track
        // placeholder, plus the uri of a remote current item; else the playlist's current item;
        // else the listening_to fallback from ColorUtils.getName. Example: service text "Song" on
        // a remote item with uri u gives the listening_to text for "Song", a space, then u.
        case R.id.share:
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack())
            {
                String serviceText = audioService.getNowPlayingText();
                if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track)))
                    nowPlayingText = getString(R.string.listening_to, new Object[] {
                        serviceText
                    });
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText = nowPlayingText + " ";
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem item2 = playlist.getCurrentItem();
                nowPlayingText = getNowPlayingText(item2);
            }
            if (nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.listening_to, new Object[] {
                    ColorUtils.getName(this, themeIndex)
                });
            Intent chooserIntent = new Intent("android.intent.action.SEND");
            chooserIntent.setType("text/plain");
            chooserIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
            startActivity(chooserIntent);
            result = true;
            break;

        // Both shuffle items return false, so after the mode is set the item also reaches
        // super.onOptionsItemSelected.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopServiceIntent);
            }
            result = true;
            break;

        default:
            result = false;
            break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
     * fields; for the progress dialog it starts the lookup suited to trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Filling is skipped unless showTrackInfo set the flag, leaving the view as it was.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                // Artist, album, year, status and description follow one rule: a non-empty text
                // shows heading, divider and text; anything else hides all three with GONE so no
                // gap is left.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout has measured the new text;
                        // ScrollView clamps scrollTo to the content height, so scrolling earlier
                        // could land short.
                        if (scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                    }
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                // Live streams fetch metadata through AudioLoader unless their uri equals
                // lastBadHtml, in which case the empty result shows the dialog with only title and
                // description.
                if (audioItem.type.isLive())
                {
                    if (isNewMetadataNeeded(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        Audio259632LoadCallbackImpl metadataLoadTask = new Audio259632LoadCallbackImpl(this, audioItem);
                        AudioLoader audioLoader = new AudioLoader(metadataLoadTask);
                        trackInfoTask = audioLoader;
                        audioLoader.execute(new String[] {
                            audioItem.uri
                        });
                    } else
                    {
                        TrackInfo2 metadataResult = TrackInfo2.empty();
                        showTrackInfo(audioItem, metadataResult);
                    }
                } else
                {
                    trackInfoItem = audioItem;
                    Audio259632TrackInfoReadyListener trackInfoCaller = new Audio259632TrackInfoReadyListener(this, audioItem);
                    // Asset tracks are read from the app's assets through a file descriptor, other
                    // tracks by uri through FileInfoTask; both report to
                    // Audio259632TrackInfoReadyListener.
                    if (audioItem.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCaller);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch (IOException e)
                        {
                            // When the asset can't be opened the lookup is marked finished and the
                            // posted task carries on on the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Audio259632ShowTrackInfoTask(this, audioItem));
                        }
                    } else
                    {
                        FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCaller);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[] {
                            audioItem.uri
                        });
                    }
                }
            } else
            if (handler != null)
            {
                // With no item there is nothing to look up, so the failure task is posted.
                handler.post(new Audio259632TrackInfoFailedTask(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the persisted modes each time the menu opens; shuffle
     * counts as on unless SEQUENTIAL, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    modeItemId = R.id.shuffle_mode_off;
                else
                    modeItemId = R.id.shuffle_mode_on;
                MenuItem modeMenu = subMenu.findItem(modeItemId);
                if (modeMenu != null)
                    modeMenu.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeItemId;
                if (repeatMode == Playlist.RepeatMode.OFF)
                    modeItemId = R.id.repeat_mode_off;
                else
                if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
                    modeItemId = R.id.repeat_mode_single;
                else
                if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
                    modeItemId = R.id.repeat_mode_all;
                else
                    modeItemId = R.id.repeat_mode_off;
                MenuItem modeMenu = subMenu.findItem(modeItemId);
                if (modeMenu != null)
                    modeMenu.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu types from setWithStoragePermission, and 3 maps to sound type 4.
     * A denial, or an empty result as when the request is interrupted, sets nothing. The pending
     * request is cleared in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPosition, 1);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPosition, 2);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPosition, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Only an expandable playlist is refreshed here: an EXPANDED status expands it again from
     * resources, SAVED reloads the JSON with the 24-hour maximum age, and any other status changes
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio259632_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a retained instance is being handed over; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate, including the literal "LastBad7Html". GettingTrackInfo is
     * written only while a lookup is pending, and the scroll offset only while the info dialog is
     * showing with a view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            View view = trackInfoView;
            if (view != null)
            {
                View scrollView = view.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    // Taken from the live view, since the field only holds the value last restored
                    // or reset.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service once, registers the three receivers, and updates the seek bar. The bind
     * intent carries the START action and player type 0; bindRequested keeps a later onStart or
     * playTrack from binding again before onStop unbinds.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.pelvario.chinesenew.yearsong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // With no service reference yet this leaves the seek bar disabled; the connection callback
        // calls it again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache scan, unbinds if bound or a bind is pending, and unregisters the receivers that onStart
     * registered. Cached views are dropped so they are found again on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio259632_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // bindRequested alone also unbinds, so a bind still waiting for its connection is
        // withdrawn.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (blinkTimer != null)
            blinkTimer.stop();
        trackTitleView = null;
        seekBar = null;
        // Also clears a deferred refresh animation.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none; otherwise it colors the control bar. textSwatch goes to
     * applyColors, where -1 again means the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textSwatch)
    {
        if (swatch != -1)
        {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyColors(textSwatch);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies audio_main, which must contain the views onCreate looks up, including the recycler
     * it uses without a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists produced by the manager. Loaded and expanded results follow the same
     * steps: note whether the service was on the old playlist, adopt the new one with the
     * persisted modes, merge it into the service, refresh list and indicators, and hand it to the
     * service again when it was current. A load also saves it back and refreshes the seek bar and
     * blink; an expansion stops the refresh animation. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isCurrentPlaylist = false;
            String action = intent.getAction();
            if ("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the playlist is replaced, because afterwards the comparison would
                // be against the new list. A service with no playlist counts as current.
                if (audioService != null)
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        isCurrentPlaylist = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio259632_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The persisted modes win over whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // Written back at once through the manager with the modes just applied.
                    savePlaylist();
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isPlaybackAllowed();
                    updateSeekBar();
                    isProgressTracking();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        pauseBlink();
                    isReloadRequired();
                }
            } else
            if ("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else
            if ("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null)
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        isCurrentPlaylist = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio259632_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isReloadRequired();
                }
                // Stops even when no playlist came back.
                stopRefreshAnimation();
            } else
            if (!"com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The ERROR broadcast carries a PlaylistStatus name; only ERROR_EXPANDING needs
                // action, stopping the animation. valueOf throws on a name that isn't a
                // PlaylistStatus constant.
                String status = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isReloadRequired();
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist, so playback of
     * another playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.STATE");
                    intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant; valueOf throws
                    // otherwise.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                    // Stopped resets progress, shows play and ends blinking; the title is cleared
                    // unless it already shows the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resumeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the new title and the pause button and zeroes progress
                    // before the duration is known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resumeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // updateSeekBar sets the new max and restarts the once-a-second updater.
                    case Playing:
                        isPlaybackAllowed();
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resumeBlink();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        pauseBlink();
                        break;
                    default:
                        break;
                    }
                    // Rows redraw on every state change so they can reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                if ("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing extra reads as 0.
                        int progress = intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else
                    {
                        isProgressTracking();
                    }
                } else
                if ("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    shouldShowNowPlaying();
                    String nowPlayingText = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. When the service is stopped and
                    // the title shows something else, the title is cleared instead, matching the
                    // Stopped branch. Example: stopped with title "Song" and new text "Next" gives
                    // "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                } else
                if (!"com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED".equals(action)
                        && "com.pelvario.chinesenew.yearsong.broadcast.ERROR".equals(action))
                {
                    // A null message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the player and the cached files.
    final class CacheStateTask extends AsyncTask {
        /**
         * Owning activity; the task reads its playlist and services from the background thread.
         */
        Audio259632 activity;

        @Override
        protected final Object doInBackground(Object params[])
        {
            boolean changed;
            // Needs both a playlist and the cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CachePolicy.isCachingAllowed();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item is the service's only when it plays this playlist;
                    // otherwise AudioItem.empty() is used.
                    AudioItem item = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before every item, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameTrack(item);
                        if (activity.audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A downloaded flag is cleared when caching is no longer allowed or
                            // the cached file is gone from disk.
                            if (cacheItem.downloaded && (!cacheEnabled || !activity.isCachedAndExists(uri)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, queued items start downloading when
                            // downloadable and not live; starting one doesn't count as a change.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLive())
                                    activity.audioCacheService.startDownload(audioItem.uri, false, false);
                            } else
                            if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack))
                            {
                                // Example: a track marked PLAYING that isn't the service's current
                                // track, or any such track while the service plays another
                                // playlist, is set to STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track is marked STREAMING or PLAYING while playing and
                        // PAUSED while paused; these always count as changes, so each scan during
                        // playback ends in a redraw.
                        if (isCurrentPlaylist && isCurrentTrack)
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                    }
                } else
                {
                    // Without a service only the downloaded flags are checked.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                && (!cacheEnabled || !activity.isCachedAndExists(uri)))
                        {
                            activity.audioCacheService.setDownloaded(uri, false);
                            changed = true;
                        }
                    }
                }
            } else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            // Boxed result read by onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; the list is redrawn only for a scan that wasn't cancelled
            // and changed something.
            Boolean changedObj = (Boolean)result;
            if (!isCancelled() && changedObj.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
