/*
 * Displays a playlist of audio tracks with a playback control strip, and drives playback through a
 * bound AudioService. The playlist is either built at once from resource arrays or requested from
 * the playlist manager service, whose broadcasts PlaylistManagerReceiver turns into the shared
 * playlist field and hands to the service through syncServicePlaylist. AudioServiceReceiver and a
 * once-a-second runnable keep the title, seek bar and buttons in step with playback, but only
 * while the service plays this screen's playlist. Setting a track as ringtone, notification or
 * alarm passes through the write-settings screen and then the storage permission, with the pending
 * request held in two fields between callbacks. Track info runs as dialog 3 (progress and lookup)
 * followed by dialog 2 (result), and the binding and receivers that onStart sets up are undone by
 * onStop.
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
 * Serves as click listener for the control strip and as the item-click and context-menu listener
 * for AudioListAdapter rows, so one instance both builds each row's menu and handles the entry the
 * user picks.
 */
public class Audio259618 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * One helper shared by every instance; isParentReachable asks it, with the "material" tag,
     * whether the parent screen can be navigated to.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Holds the last toolbar swatch color other than -1, which onToolbarSwatchReady paints behind
     * the control strip.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last given to setTrackTitle, even when the view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back; AudioServiceReceiver also
     * compares it with the no_track string.
     */
    private String statusText;
    /**
     * Set only by playbackConnection when the bind completes and cleared in onDestroy; its users
     * check it for null because clicks, broadcasts and menu calls can arrive before the connection
     * or after teardown.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection on connect. Download, cancel, delete and progress actions use it
     * directly when present and fall back to intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a running reconcile does not outlive the visible screen.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved in the bundle and reapplied after
     * the dialog lays out; showTrackInfo resets it to 0 for every new result.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are written by fillTrackInfo or restored from the bundle, and
     * onPrepareDialog shows a section only when its string is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the moment Track info is chosen until showTrackInfo or a cancel clears it;
     * saved under GettingTrackInfo so a recreated screen can run the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task for pendingTrackInfoItem; the progress dialog's cancel listener and
     * onDestroy cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live item whose URI equals this value skips the AudioLoader lookup and gets empty stream
     * details. Being volatile, a write from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager has to expand;
     * onCreate, onRestart and onStop use it to decide whether the manager is involved.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then resets the
     * flag.
     */
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh entry; until then showRefreshAction only
     * records the wish in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set in onCreate for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be on screen; the dialog's OK and cancel clear it,
     * and onCreate uses it to pick the age passed to loadPlaylist.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoadTask;
    /**
     * The view fields from seekBar to pauseButton are looked up lazily; onStop nulls seekBar and
     * trackTitleView so they are found again against the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate replaces it with ColorUtils.getDefaultColor, and the share fallback
     * passes it to ColorUtils.getName.
     */
    int themeResId;
    /**
     * Together with pendingTrackIndex, carries a set-as-sound request across the permission
     * prompts. -1 means none; 1, 2 and 3 stand for ringtone, notification and alarm, and the index
     * is a playlist row.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the shown
     * toast instead of queueing another one.
     */
    private Toast toast;
    /**
     * Both colors start equal; applyThemeColors replaces them once the theme or swatch is known.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is set by the connection callback, while serviceBindRequested is set as soon as
     * bindService is called; onStart binds only when both are false and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * These flags gate the matching context-menu entries and their handlers; shareMenuVisible
     * instead decides whether the toolbar share action exists at all.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareMenuVisible;
    /**
     * Next visibility the blinker will apply to the current-time label; it flips on every tick.
     */
    private boolean blinkOn;
    /**
     * Created with the activity, so posted runnables run on that thread's looper; showTrackInfo
     * and the asset error path rely on it to touch dialogs.
     */
    private final Handler handler;
    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Playback connection. On connect it sets up the seek bar and reconciles this screen's
     * playlist with whatever the service already holds.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Each tick toggles the current-time label between visible and invisible so it flashes while
     * playback is paused; stopBlinking leaves it visible.
     */
    private BlinkTimer blinker;
    /**
     * Pulls the position from the service once a second and reposts itself only while the service
     * reports playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater;

    /**
     * Sets the defaults, with every request and index marker at -1, and builds the callbacks,
     * which capture this instance and read its fields only when they run.
     */
    public Audio259618() {
        this.themeResId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareMenuVisible = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is expected to be a ServiceBinder whose service reference resolves to
                // the AudioService.
                Audio259618.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
                Audio259618.this.serviceBound = true;
                // audioService has to be assigned before setupSeekBar, which reads it to fill the
                // bar, title and times.
                Audio259618.this.setupSeekBar();
                if (Audio259618.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio259618.this.startBlinking();
                }
                // Three cases: the service holds the same playlist, so this screen adopts the
                // service's instance and both share one current index; the service holds none or
                // an empty one, so this screen's playlist is handed over; or it holds a different
                // non-empty playlist, which is left alone.
                if (Audio259618.this.playlist != null && Audio259618.this.audioService != null) {
                    final Playlist servicePlaylist = Audio259618.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio259618.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio259618.this.playlist = servicePlaylist;
                            // startIndex 0 and autoplay off are set together here, as in
                            // playTrackAt and the pause, stop and reset context actions.
                            Audio259618.this.audioService.startIndex = 0;
                            Audio259618.this.audioService.setAutoPlay(false);
                            final AudioListAdapter audioListAdapter = (AudioListAdapter) Audio259618.this.recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio259618.this.audioService.setPlaylist(Audio259618.this.playlist);
                        Audio259618.this.audioService.startIndex = 0;
                        Audio259618.this.audioService.setAutoPlay(false);
                    }
                    // A refresh requested before the connection existed is honoured here by
                    // starting the first track.
                    if (Audio259618.this.needsPlaylistRefresh) {
                        Audio259618.this.playTrackAt(0);
                        Audio259618.this.needsPlaylistRefresh = false;
                    }
                }
                // Icons are redrawn from the persisted modes now that the service is connected.
                Audio259618.this.updateModeIcons();
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag drops; audioService keeps its last value until onDestroy.
                Audio259618.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Loading the cache index from Audio259618_cache.dat lets the contains and getItem
                // lookups in CacheStatusTask see earlier downloads.
                Audio259618.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                Audio259618.this.cacheBound = true;
                Audio259618.this.audioCacheService.loadCache("Audio259618_cache.dat");
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                Audio259618.this.cacheBound = false;
                Audio259618.this.cacheLoadTask = null;
            }
        };
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Does nothing until the label has been looked up by setCurrentTimeText.
                if (Audio259618.this.currentTimeView != null) {
                    if (Audio259618.this.blinkOn) {
                        Audio259618.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio259618.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio259618.this.blinkOn = !Audio259618.this.blinkOn;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (Audio259618.this.audioService != null && Audio259618.this.seekBar != null) {
                    final int position = Audio259618.this.audioService.getPosition();
                    // A position of -1 means the service has none; the bar then gets -1 and the
                    // label reads 0:00.
                    if (position != -1) {
                        Audio259618.this.seekBar.setProgress(position);
                        Audio259618.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio259618.this.seekBar.setProgress(position);
                        Audio259618.this.setCurrentTimeText("0:00");
                    }
                    // Example: while playing, the bar shows 30,000 and then 31,000 a second later;
                    // once isPlaying is false no repost happens and the loop stops.
                    if (Audio259618.this.audioService.isPlaying()) {
                        Audio259618.this.seekBar.postDelayed(Audio259618.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Builds share text. Example: title "Song", artist "A", album "B" gives "Song (A, B)"; a
     * remote item then appends a space and its URI. Without a title the URI alone is used, and
     * with neither the result is empty.
     */
    private String formatNowPlaying(final AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Details are joined with ", " in the order artist, album, year, skipping empty
                // ones; the parentheses appear only when at least one exists.
                if (hasArtist || hasAlbum || hasYear) {
                    String detailText = String.valueOf(text) + " (";
                    if (hasArtist) {
                        String artistDetails = String.valueOf(detailText) + artist;
                        if (hasAlbum) {
                            artistDetails = String.valueOf(artistDetails) + ", " + album;
                        }
                        if (hasYear) {
                            artistDetails = String.valueOf(artistDetails) + ", " + year;
                        }
                        detailText = artistDetails;
                    }
                    else if (hasAlbum) {
                        String albumDetails = String.valueOf(detailText) + album;
                        if (hasYear) {
                            albumDetails = String.valueOf(albumDetails) + ", " + year;
                        }
                        detailText = albumDetails;
                    }
                    else if (hasYear) {
                        detailText = String.valueOf(detailText) + year;
                    }
                    text = String.valueOf(detailText) + ")";
                }
                // Remote items also get their URI appended, after any details.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = String.valueOf(text) + " ";
                    }
                    text = String.valueOf(text) + audioItem.uri;
                }
            }
            else {
                // The URI-only branch never adds details or a second copy of the URI.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        // A non-empty result goes through the listening_to format string. An empty inner text is
        // returned as is, so the caller can apply its own fallback.
        return text.length() == 0 ? "" : this.getString(R.string.listening_to, new Object[] { text });
    }
    
    /**
     * Records the request first, because both the rationale dialog and onRequestPermissionsResult
     * read it back from the fields. With storage already granted the sound is set at once, mapping
     * codes 1, 2 and 3 to sound types 1, 2 and 4, and the request is cleared.
     */
    private void ensureStoragePermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // Any result but PERMISSION_GRANTED means storage access still has to be asked for.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after an earlier denial, so the user first sees an
            // explanation and only a positive answer leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Every answer other than positive drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending code doubles as the permission request code, which
                                // is how onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Audio259618.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio259618.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio259618.this.pendingRequestCode = -1;
                                Audio259618.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -2: {
                                Audio259618.this.pendingRequestCode = -1;
                                Audio259618.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Audio259618.this.pendingRequestCode = -1;
                        Audio259618.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Codes other than 1, 2 and 3 set nothing but still clear the request.
            switch (pendingRequestCode) {
                case 1: {
                    this.setAsSound(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingTrackIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis milliseconds. Callers pass 86,400,000 (24 hours) or 0. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.action.LOAD", null, this, Audio259618_PlaylistManager.class);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259618_playlist.json");
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The answer is handled by PlaylistManagerReceiver, which onStart registers;
        // PLAYLIST_NOT_LOADED makes it expand the playlist instead.
        this.startService(intent);
    }
    
    /**
     * Example: item title "Radio" with song title "Tune" gives "Radio", two line separators, then
     * "Tune". The stream details list status (online when status is nonzero), current and unique
     * listeners, peak, max and bitrate, one per line. Artist, album and year are always blanked,
     * so those sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem trackInfoItem, final TrackInfo2 audioResult) {
        // The check against TrackInfo2.empty() is by reference. Only that shared empty instance
        // or null skips the stream details.
        if (audioResult != null && audioResult != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (audioResult.getSongTitle().length() > 0) {
                this.trackInfoTitle = trackInfoItem.title + lineSeparator + lineSeparator + audioResult.getSongTitle();
            }
            else {
                this.trackInfoTitle = trackInfoItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(audioResult.status != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(audioResult.currentListeners), Integer.valueOf(audioResult.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(audioResult.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(audioResult.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(audioResult.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = trackInfoItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = trackInfoItem.description;
    }
    
    /**
     * The task and pending item are cleared on the calling thread; the dialog work is posted to
     * the handler so it runs on the activity's thread. It swaps progress dialog 3 for info dialog
     * 2 and starts the info scrolled to the top.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final TrackInfo2 audioResult) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio259618.this.removeDialog(3);
                    Audio259618.this.fillTrackInfo(trackInfoItem, audioResult);
                    Audio259618.this.trackInfoScrollY = 0;
                    Audio259618.this.showingTrackInfo = true;
                    Audio259618.this.showDialog(2);
                    Audio259618.this.isDifferentFromLastBad(trackInfoItem.uri);
                }
            });
        }
    }
    
    /**
     * SHUFFLE only tints the current drawable with the active color; SEQUENTIAL and any other mode
     * reset the drawable and use the inactive color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * The mode goes to the local playlist and to the service's playlist, then to the icon and
     * preferences. The service's list is shuffled only when there is no local playlist or its
     * tracks differ from the local ones; with the same tracks only the local list is reshuffled.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // Stored by enum name under PLAYLIST_MODE in the shared AudioActivity preferences, which
        // loadShuffleMode reads back with valueOf; commit writes synchronously before the toast.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu callers pass null, so only the toolbar toggle shows a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * ONE_TRACK switches to the repeat-one drawable; the other modes use the plain repeat
     * drawable. In the ALL_TRACKS case the later filter replaces the first, so the active color is
     * what shows.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Applies the mode to the service first, then the local playlist, the icon and preferences
     * under REPEAT_MODE. Either the service or the playlist may be missing; whichever exists is
     * updated.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Play and pause swap visibility. The pause button shows only when playing is true and the service
     * is playing this screen's playlist.
     */
    private void updateTransportButtons(final boolean playing) {
        // Example: playing true while the service holds another playlist still shows the play
        // button, because this screen's playlist is not the one playing.
        final boolean showPause = playing && this.isServicePlayingPlaylist();
        // Views missing from the layout are simply skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * False when the cache service is not bound or the URI is empty; otherwise true only if a file
     * exists at the cache path for that URI.
     */
    private boolean isCachedFileAvailable(final String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }
    
    /**
     * A null URI gives false, and a null lastBadHtml makes any non-null URI count as different.
     */
    private boolean isDifferentFromLastBad(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    /**
     * Stores the request, then on a positive answer opens the system screen for granting this
     * package write-settings access, with request code 50. onActivityResult picks it up from there
     * and moves on to the storage check; a negative answer or cancel clears the request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelvario.chinesenew.yearsong"));
                        Audio259618.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio259618.this.pendingRequestCode = -1;
                        Audio259618.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -2: {
                        Audio259618.this.pendingRequestCode = -1;
                        Audio259618.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Audio259618.this.pendingRequestCode = -1;
                Audio259618.this.pendingTrackIndex = -1;
            }
        });
    }
    
    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // When the service's playlist equals the current local one, index matching is
                // skipped; when the service holds a playlist that is not the same as the new one,
                // the service keeps it and the method returns early.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new list. If the service's own
                    // index no longer points at its current item, the item is searched by identity
                    // and then by URI. Example: the playing track moved from row 3 to row 5, so
                    // indexOf returns 5 and row 5 becomes current; an index not found stays -1 and
                    // is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so its rows show the
                // right state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Empty or null text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * swatchColor is a swatch color, or -1 when none is known. With -1 the active color comes from the
     * toolbar theme's foreground, if a toolbar theme is set.
     */
    private void applyThemeColors(final int swatchColor) {
        // When swatchColor is not -1 it wins over the theme. The inactive color is derived from
        // the active one through the toolbar theme's secondary color, and equals the active color
        // when no toolbar theme is set.
        if (swatchColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        else {
            this.activeColor = swatchColor;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.activeColor);
        }
        // Play, pause, previous, next and the time and title text take the active color; shuffle
        // and repeat start inactive until updateShuffleIcon or updateRepeatIcon tints them for the
        // current mode.
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleLabel = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleLabel != null) {
            trackTitleLabel.setTextColor(this.activeColor);
        }
        final TextView currentTimeLabel = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.activeColor);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeLabel = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.activeColor);
        }
    }
    
    /**
     * trackIndex is a playlist index. soundType must be a RingtoneManager type, 1, 2 or 4, because
     * getSoundTypeName throws for any other value. "mounted" is Environment.MEDIA_MOUNTED.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        // Every failure ends in a long toast: storage not mounted, no playlist, an invalid index,
        // a live item, or a ringtone on a device without telephony.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be used as a sound, and a ringtone is refused on devices
                    // without telephony.
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService; its RINGTONE_SET and ERROR actions are the ones
                        // SetRingtoneReceiver is registered for.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Selects track trackIndex locally first, so the playlist handed to the service already points at it.
     * recyclerView must be set up, because it is dereferenced here.
     */
    private void playTrackAt(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The adapter is asked for its own item at trackIndex, so an index it does not hold
        // changes only the local selection above.
        final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        // Nothing happens unless the adapter has an item at trackIndex and the service is known.
        if ((audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // A started service is not torn down when the last client unbinds, so starting as well
            // as binding keeps it alive through onStop's unbind.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes setupSeekBar look it up again and refill the
            // title from the service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // serviceBindRequested stops onStart from binding a second time before the
                // connection callback arrives.
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.setupSeekBar();
            }
        }
    }
    
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Always gives audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to a display string for the toasts; 1, 2 and 4 are the only
     * accepted values.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }
    
    /**
     * The text is recorded before the view lookup so it is saved even when the view does not
     * exist.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    
    /**
     * Builds an empty playlist carrying only the key, modes and owner, parks it in the manager's
     * static current slot, and asks the manager to fill it from the four resource arrays and save
     * the result to the JSON file. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio259618_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio259618/playlist_740839_633959_259618";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio259618_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259618_track_files);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259618_track_titles);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259618_track_descriptions);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259618_track_types);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259618_playlist.json");
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }
    
    void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created on the first call and later only given the new playlist, so
            // the RecyclerView keeps one adapter.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio259618));
            }
            else {
                final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            // listIndex is the first fully visible row saved by savePlaybackState in this
            // activity's own preferences; 0 is used when none was saved.
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Starts track 0 only when the service is stopped, or paused on a different playlist,
            // so playback of this playlist is not restarted.
            if (this.needsPlaylistRefresh && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.needsPlaylistRefresh = false;
            }
        }
    }
    
    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode. The fallbacks to the playlist, the service or OFF apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same lookup as loadRepeatMode but for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Saves the first fully visible row, with -1 (no such row) turned into 0, plus the playlist's
     * playback state and current index when a playlist exists. Nothing is saved before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True only when the service's playlist is the same as this screen's; most controls act on the
     * service only in that case.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API 23 there is no runtime write-settings gate, so writing is treated as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }
    
    /**
     * Forces the label visible so it is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * A missing TelephonyManager is treated as a phone being present.
     */
    private boolean hasPhoneService() {
        // "phone" is the telephony service name; a phone type other than PHONE_TYPE_NONE counts as
        // having a phone.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * When the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Clearing the flag stops a later menu build from restarting the spinner.
        this.startProgressWhenReady = false;
    }
    
    /**
     * Shows a stopped state: the bar at 0 and the time at 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    
    /**
     * Looked up fresh on every call. The bar is enabled only while the service plays this screen's
     * playlist; then max is the duration, progress and times come from the service, and the
     * updater is scheduled if playing. Otherwise the bar is disabled and keeps its values.
     */
    void setupSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is filled from the service only when the view is not cached yet,
                    // which playTrackAt and onStop arrange by nulling it.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls arrive with fromUser
                        // false, so the updater and broadcasts do not feed back into seeking.
                        if (fromUser && Audio259618.this.audioService != null) {
                            if (Audio259618.this.isServicePlayingPlaylist()) {
                                Audio259618.this.audioService.seekTo(progress);
                            }
                            Audio259618.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The transport buttons follow the service's playing flag each time the bar is set
                // up.
                this.updateTransportButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * The playlist is placed in the manager's static slot before SAVE is sent, because the request
     * itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.action.SAVE", null, this, Audio259618_PlaylistManager.class);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259618_playlist.json");
        Audio259618_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    /**
     * Both icons come from the persisted modes, not from the playlist or the service.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.loadShuffleMode());
        this.updateRepeatIcon(this.loadRepeatMode());
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            buildEventName();
            this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * The menu group encodes the action and the item id carries the row index, which
     * onContextItemSelected reads back. Groups: 6 track info, 1 ringtone (only with telephony), 2
     * notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio259618_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Asks the shared helper with the "material" tag.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the write-settings request. If the permission is now granted and a request is
        // pending, the storage check follows; otherwise the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Play hands this screen's playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go to the service only when it plays this playlist; otherwise
     * they move the local selection and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode, so it stays in step with the options menu
                // choices.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * An item id of -1 goes straight to the base class, and so does any group not listed. Every
     * listed group counts as handled even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    // Sound groups 1 to 3 check write-settings first; only with it granted does
                    // the storage check run. The group number is passed on as the request code.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                }
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                // An empty result from formatNowPlaying falls back to the
                                // listening_to text built from the theme's name.
                                final String nowPlayingText = this.formatNowPlaying(item);
                                final String text = nowPlayingText.length() == 0 ? this.getString(R.string.listening_to, new Object[] { ColorUtils.getName(this, this.themeResId) }) : nowPlayingText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLive();
                            // Dialog 3's onPrepareDialog reads pendingTrackInfoItem and starts the
                            // lookup.
                            this.pendingTrackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        // Groups 11 and 12 download a non-live downloadable item, with autoplay on
                        // for 11 and off for 12, through the bound cache service or through an
                        // intent when it is not bound.
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", item.uri);
                                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            buildEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, false);
                                break;
                            }
                            final Intent downloadIntent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    this.playTrackAt(itemId);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop apply only when the row is the current track of the playlist
                    // the service is playing.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean progressReset;
                        // Resets the stored progress to 0. For the service's current track it also
                        // seeks to 0; otherwise only the cache record changes, which needs the
                        // cache service. Rows are redrawn only if something was reset.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            progressReset = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            progressReset = true;
                        }
                        else {
                            progressReset = false;
                        }
                        if (progressReset) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Deletion goes through the bound cache service, or a DELETE intent
                            // when it is not bound.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            final Intent deleteIntent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }
    
    /**
     * Builds the controls and list, restores saved state, then picks the playlist source. If the
     * manager is busy it waits for its broadcast; if the playlist is expandable it asks for the
     * saved copy; otherwise it builds the playlist from the resource arrays at once.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio259618_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls are inflated into the stub. NO_ID lets the inflated root keep the id
            // from its own layout. If inflation gives nothing, the stub is hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter contents.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeResId == -1) {
            this.themeResId = ColorUtils.getDefaultColor(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // A lookup in progress or a shown info dialog both count as restoring track info.
            final boolean wasShowingTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        this.needsPlaylistRefresh = false;
        // While the manager is loading or expanding, no new request is sent; the result arrives
        // later as a broadcast. The spinner is shown only for expanding.
        if (Audio259618_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio259618_track_types, R.array.Audio259618_track_files);
            }
            if (Audio259618_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio259618_track_types, R.array.Audio259618_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist up to 24 hours old is accepted, but 0 is passed while track
                // info is showing or being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable playlists come straight from the four resource arrays with the
                // persisted modes.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio259618/playlist_740839_633959_259618";
                final Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio259618_track_files, R.array.Audio259618_track_titles, R.array.Audio259618_track_descriptions, R.array.Audio259618_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.loadShuffleMode();
                tracks.repeatMode = this.loadRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshList();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the rotation is read once here.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Until the toolbar swatch arrives, the colors come from the toolbar theme.
        this.applyThemeColors(-1);
    }
    
    /**
     * Dialog 2 is the info dialog, whose view is kept in trackInfoView; OK or cancel clears
     * showingTrackInfo. Dialog 3 is the indeterminate progress dialog; cancelling it stops the
     * task and removes the dialog. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog createdDialog;
        switch (id) {
            default: {
                createdDialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                createdDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Audio259618.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Audio259618.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                createdDialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // removeDialog discards the cached dialog, so the next showDialog(3)
                        // builds a new one.
                        if (Audio259618.this.trackInfoTask != null) {
                            Audio259618.this.trackInfoTask.cancel(true);
                            Audio259618.this.trackInfoTask = null;
                            Audio259618.this.pendingTrackInfoItem = null;
                            Audio259618.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return createdDialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action visible it is always shown as an icon in the toolbar; otherwise
        // the entry is removed.
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set; a spinner requested before
        // the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    protected void onDestroy() {
        // Cancelling with true allows the task's thread to be interrupted; dropping audioService
        // makes later null-checked callbacks skip the service.
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }
    
    /**
     * goto_current_track always just toasts. Repeat items count as handled only with a playlist.
     * Shuffle items return false even after acting, so the base class also sees them. Anything not
     * handled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saving the scroll state first lets refreshList return to the same row after the
                // expansion.
                this.savePlaybackState();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text unless it is empty or the no_track
                // string, then appends the URI of a remote current item. Without a service track
                // the local current item is formatted; with nothing at all, the theme's name is
                // used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[] { nowPlayingText });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = String.valueOf(shareText) + " ";
                        }
                        shareText = String.valueOf(shareText) + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.formatNowPlaying(this.playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0 ? this.getString(R.string.listening_to, new Object[] { ColorUtils.getName(this, this.themeResId) }) : shareText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state every time the screen leaves the foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }
    
    /**
     * Runs before each show. For dialog 2 it fills the view from the trackInfo fields; for dialog
     * 3 it starts the lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, line and text are visible only when its string is non-empty;
            // an empty title shows track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio259618.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        else if (id == 3) {
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                // Live items are looked up by URI through AudioLoader unless the URI matches
                // lastBadHtml, in which case the empty stream details are shown at once.
                if (pendingTrackInfoItem.type.isLive()) {
                    if (this.isDifferentFromLastBad(pendingTrackInfoItem.uri)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        final AudioLoader audioLoader = new AudioLoader(new Audio259618LoadCallbackImpl(this, pendingTrackInfoItem));
                        this.trackInfoTask = audioLoader;
                        audioLoader.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingTrackInfoItem, TrackInfo2.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final Audio259618TrackInfoReadyListener audioResultListener = new Audio259618TrackInfoReadyListener(this, pendingTrackInfoItem);
                    // Asset items are read through an AssetFileDescriptor, other items through
                    // FileInfoTask with their URI.
                    if (pendingTrackInfoItem.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(audioResultListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = pendingTrackInfoItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when one is set.
                            // For example, folder "music" and URI "a.mp3" give "music/a.mp3".
                            // Without a playlist the URI is used as is.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // When the asset cannot be opened, the info dialog is still shown with
                            // a null result, which fillTrackInfo treats as no stream details.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio259618.this.removeDialog(3);
                                        Audio259618.this.showTrackInfo(pendingTrackInfoItem, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final FileInfoTask fileTask = new FileInfoTask(audioResultListener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio259618.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    /**
     * Checks the submenu entries for the persisted modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                final MenuItem checkedShuffleItem = shuffleSubmenu.findItem((this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                int checkedRepeatId;
                switch (this.loadRepeatMode()) {
                    case OFF: {
                        checkedRepeatId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedRepeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedRepeatId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedRepeatId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubmenu.findItem(checkedRepeatId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // Each request code maps to its sound type: 1 to ringtone, 2 to notification and 3
                // to alarm (RingtoneManager 4). An empty result
                // array, as when the prompt is interrupted, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
        }
        // The request is cleared for every request code, including ones passed to the base class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: an EXPANDED status runs the expansion again and a SAVED
        // status reloads the file, accepting it up to 24 hours old.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio259618_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when a configuration change keeps this instance's data; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Keys match the ones onCreate reads. The scroll position is taken from the live view only
     * while the info dialog is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        // Binds once, guarded by both flags, with a START intent, and BIND_AUTO_CREATE creates the
        // service if needed. Each receiver is registered only when its field is null, so repeated
        // starts do not register twice.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.pelvario.chinesenew.yearsong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
            // Binding creates the service if needed.
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Before the connection completes audioService may be null and the bar is disabled; the
        // connection callback sets it up again.
        this.setupSeekBar();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is still saving or expanding.
        if (this.playlistExpandable && !Audio259618_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // Unbinding when only a bind was requested also drops that pending bind, and both flags
        // reset so the next onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // View references are dropped so they are looked up again on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // A toolbar color of -1 means none. The control strip keeps its background, but the colors
        // are still reapplied with textColor, which may also be -1.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * LOADED and EXPANDED both adopt the manager's static current playlist, reapply the persisted
     * modes, sync it with the service and refresh the list and icons. LOADED also saves it and
     * refreshes the seek bar; EXPANDED hides the spinner. NOT_LOADED falls back to expanding, and
     * an ERROR carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean updateService = true;
            final String action = intent.getAction();
            if ("com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check runs before this.playlist is replaced, so it compares the service's
                // playlist with the old local one. Example: no service gives updateService false;
                // a service without a playlist leaves it true.
                if (Audio259618.this.audioService == null || Audio259618.this.audioService.getPlaylist() != null && !Audio259618.this.audioService.getPlaylist().isSamePlaylist(Audio259618.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio259618.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio259618.this.loadShuffleMode();
                final Playlist currentPlaylist = Audio259618_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio259618.this.playlist = currentPlaylist;
                    Audio259618.this.playlist.repeatMode = repeatMode;
                    Audio259618.this.playlist.shuffleMode = shuffleMode;
                    Audio259618.this.syncServicePlaylist(Audio259618.this.playlist);
                    Audio259618.this.refreshList();
                    Audio259618.this.updateModeIcons();
                    Audio259618.this.savePlaylist();
                    // updateService true implies audioService was non-null at the check.
                    if (updateService) {
                        Audio259618.this.audioService.setPlaylist(Audio259618.this.playlist);
                        Audio259618.this.audioService.startIndex = 0;
                    }
                    Audio259618.this.setupSeekBar();
                    // Blinking resumes when the service is paused on this playlist.
                    if (Audio259618.this.audioService != null && Audio259618.this.isServicePlayingPlaylist() && Audio259618.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio259618.this.startBlinking();
                    }
                }
            }
            else if ("com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio259618.this.expandPlaylist();
            }
            else if ("com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio259618.this.audioService == null || Audio259618.this.audioService.getPlaylist() != null && !Audio259618.this.audioService.getPlaylist().isSamePlaylist(Audio259618.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio259618.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio259618.this.loadShuffleMode();
                final Playlist currentPlaylist = Audio259618_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio259618.this.playlist = currentPlaylist;
                    Audio259618.this.playlist.repeatMode = repeatMode;
                    Audio259618.this.playlist.shuffleMode = shuffleMode;
                    Audio259618.this.syncServicePlaylist(Audio259618.this.playlist);
                    Audio259618.this.refreshList();
                    Audio259618.this.updateModeIcons();
                    if (updateService) {
                        Audio259618.this.audioService.setPlaylist(Audio259618.this.playlist);
                        Audio259618.this.audioService.startIndex = 0;
                    }
                }
                Audio259618.this.hideRefreshAction();
            }
            else if (!"com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            Audio259618.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. State changes
     * update the title, buttons, blink and bar, then redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio259618.this.isServicePlayingPlaylist()) {
                if ("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.STATE");
                    intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button with a zeroed bar; Playing sets up the
                        // bar so the updater starts; Paused shows play and starts blinking.
                        case Preparing: {
                            if (Audio259618.this.audioService != null) {
                                Audio259618.this.setTrackTitle(Audio259618.this.audioService.getNowPlayingText());
                            }
                            Audio259618.this.updateTransportButtons(true);
                            Audio259618.this.stopBlinking();
                            if (Audio259618.this.seekBar != null) {
                                Audio259618.this.seekBar.setProgress(0);
                            }
                            Audio259618.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            Audio259618.this.resetProgress();
                            Audio259618.this.updateTransportButtons(false);
                            Audio259618.this.stopBlinking();
                            // On stop the title is blanked unless it already shows no_track.
                            if (Audio259618.this.statusText != null && !Audio259618.this.statusText.equals(Audio259618.this.getString(R.string.no_track))) {
                                Audio259618.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            Audio259618.this.setupSeekBar();
                            Audio259618.this.updateTransportButtons(true);
                            Audio259618.this.stopBlinking();
                            break;
                        }
                        case Paused: {
                            Audio259618.this.updateTransportButtons(false);
                            Audio259618.this.startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    final RecyclerView.Adapter adapter = Audio259618.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio259618.this.seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        final int seekPosition = intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.SEEK_POSITION", 0);
                        Audio259618.this.seekBar.setProgress(seekPosition);
                        Audio259618.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes no_track. When the service is stopped and the
                    // title shows something other than no_track, the new text is blanked so a
                    // stopped screen shows no track name.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio259618.this.audioService != null && Audio259618.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio259618.this.statusText != null && !Audio259618.this.statusText.equals(Audio259618.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = Audio259618.this.getString(R.string.no_track);
                    }
                    Audio259618.this.setTrackTitle(nowPlayingText);
                }
                else if (!"com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED".equals(action) && "com.pelvario.chinesenew.yearsong.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio259618.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Reconciles each playlist row's cache record with the files on disk and with playback, on a
     * background thread, reading the activity's fields through activity. It returns whether
     * anything changed, and onPostExecute redraws the rows only then and only if not cancelled.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio259618 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean storageReady = CachePolicy.isCachingAllowed();
                final boolean canDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrentPlaylist is false and the
                    // current item is AudioItem.empty(), so the per-row status updates for the
                    // current track below do not run.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each row so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is not allowed or the
                                // cached file is missing.
                                if (cacheItem.downloaded && !(storageReady && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading when auto-download is on and the
                                // item is downloadable and not live.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING, PLAYING or PAUSED from the
                            // service's state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are checked.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); j++) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.contains(uri) && this.activity.audioCacheService.getItem(uri).downloaded && !(storageReady && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    final AudioCacheService audioCacheService = this.activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object rawResult) {
            final Boolean result = (Boolean) rawResult;
            // Redraws the list only when a change was reported and the task was not cancelled.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
