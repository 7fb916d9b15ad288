/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService. The playlist is either built here from resource
 * arrays or loaded and expanded by Audio259622_PlaylistManager, which answers with broadcasts
 * handled by PlaylistManagerReceiver. Shuffle and repeat modes live in shared preferences and are
 * copied onto both this playlist and the service's playlist. Row context menus set a track as
 * ringtone, notification or alarm sound after write-settings and storage permission checks, share
 * it, manage its cached copy, or fetch track info shown in managed dialogs. onCreate builds views
 * and obtains the playlist, onStart binds the service and registers the receivers, and onStop
 * undoes both and saves an expandable playlist.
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
import android.graphics.PorterDuff.Mode;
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
 * The activity registers itself as the click listener for the control buttons in onCreate and
 * passes itself three times to AudioListAdapter, so row taps arrive in onItemClick and row context
 * menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio259622 extends AndromoActivity implements
    View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener {
  /**
   * Name of the playlist file sent as the FILENAME extra by loadPlaylist, expandPlaylist and
   * savePlaylist, so all three work on the same stored file.
   */
  private static final String PLAYLIST_FILENAME = "Audio259622_playlist.json";
  /**
   * Cache file name requested from the cache service as soon as cacheConnection reports the
   * service connected.
   */
  private static final String CACHE_FILENAME = "Audio259622_cache.dat";

  /**
   * Holds -1 until onCreate replaces it with ColorUtils.getDefaultColor; both share actions pass
   * it to ColorUtils.getName to build their fallback message.
   */
  int toolbarSwatch = -1;

  /**
   * Key given to each Playlist.PlaylistExpander built here, both the resource-built list in
   * onCreate and the list prepared by expandPlaylist.
   */
  private static final String STORAGE_KEY = "Audio259622/playlist_740839_633959_259622";

  private static boolean firstRun = true;

  /**
   * The first three group ids also serve as permission request codes: checkStoragePermission sends
   * them to requestPermissions and onRequestPermissionsResult switches on them to pick the sound
   * type, so ringtone 1, notification 2 and alarm 3 must stay distinct.
   */
  private static final int RINGTONE_GROUP_ID = 1;
  private static final int NOTIFICATION_GROUP_ID = 2;
  private static final int ALARM_GROUP_ID = 3;
  private static final int SHARE_GROUP_ID = 4;
  /**
   * Dialog ids for showDialog. They share the values 2 and 3 with the notification and alarm
   * groups, but dialog ids only reach onCreateDialog and onPrepareDialog while group ids only
   * reach onContextItemSelected.
   */
  private static final int TRACK_INFO_ID = 2;
  private static final int GETTING_INFO_ID = 3;
  /**
   * Menu group ids switched on in onContextItemSelected, where the group picks the action and the
   * item id carries the track index.
   */
  private static final int TRACK_INFO_MENU_ID = 6;
  private static final int CACHE_MENU_ID = 11;
  private static final int DOWNLOAD_MENU_ID = 12;
  private static final int CANCEL_MENU_ID = 13;
  private static final int PLAY_MENU_ID = 14;
  private static final int QUEUE_MENU_ID = 15;
  private static final int PAUSE_MENU_ID = 16;
  private static final int STOP_MENU_ID = 17;
  private static final int REPLAY_MENU_ID = 18;
  private static final int UNCACHE_MENU_ID = 19;

  /**
   * Request code for the system write-settings screen opened by checkWriteSettingsAccess;
   * onActivityResult matches it to resume the pending sound request.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * 86,400,000 ms is 24 hours. It is the max age passed to loadPlaylist from onCreate and
   * onRestart; onCreate passes 0 instead while a track info dialog is shown or being fetched.
   */
  private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Static helper shared by all instances and used only by isParentReachable.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; most control paths check
   * it for null because binding completes asynchronously after onStart.
   */
  private AudioService playerService;
  /**
   * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * The playlist shown in the list. onServiceConnected may switch it to the service's instance,
   * and the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace it with the manager's result.
   */
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * One Toast kept by showToast so each new message replaces the text of the same toast.
   */
  private Toast toast = null;
  /**
   * Refresh action found in onCreateOptionsMenu; null until the menu exists or when the refresh
   * item was removed, in which case showRefreshAction only records progressActive.
   */
  private MenuItem refreshMenuItem;

  /**
   * Both start as the same translucent white and are recomputed by applyThemeColors; activeColor
   * tints the controls and enabled mode indicators, inactiveColor the disabled ones.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;

  private int toolbarColor;

  /**
   * bindRequested is set before bindService so onStart does not bind twice while the connection is
   * pending; serviceBound turns true only once onServiceConnected runs. onStop unbinds if either
   * is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * True when refresh progress was requested before the refresh menu item existed;
   * onCreateOptionsMenu replays it, and it is saved across recreation as
   * StartProgressWhenActionReady.
   */
  private boolean progressActive;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
   * expandable and restored from saved state.
   */
  private boolean needRefreshAction;

  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so
   * onSaveInstanceState can store it and the Stopped handling can compare it with the no_track
   * string.
   */
  private String statusText;

  /**
   * Flipped on each blinkTimer tick to alternate the current-time text between visible and
   * invisible.
   */
  private boolean blinkOn = false;

  /**
   * Created with the activity, so runnables posted from showTrackInfo and onPrepareDialog run on
   * the thread that created the activity, where dialogs can be changed.
   */
  private final Handler handler = new Handler();

  private int lastRotationValue = -1;

  private AudioServiceReceiver playerReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private TextView trackTitleText;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private SeekBar seekBar;

  /**
   * Content view of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog
   * and onSaveInstanceState to fill the rows and capture the scroll offset.
   */
  private View trackInfoView;
  /**
   * Track info dialog state: filled by showTrackInfo, drawn by onPrepareDialog and carried through
   * the saved instance state so an open dialog shows the same text after recreation.
   */
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the view
   * only while it is true.
   */
  boolean showingTrackInfo;
  /**
   * Track whose info is being fetched. It is set before showDialog(GETTING_INFO_ID), cleared when
   * the result arrives or the lookup is cancelled, and parcelled in onSaveInstanceState.
   */
  AudioItem pendingTrackItem;
  /**
   * Running lookup task, cancelled by the progress dialog's cancel listener and by onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isDifferentHtml and saved as LastBad7Html; volatile so a write from one thread is
   * seen by another thread reading it.
   */
  volatile String lastBadHtml;

  /**
   * Whether the track resources describe an expandable playlist; when true, onStop saves the list
   * and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;

  /**
   * When true, the next onServiceConnected or refreshAdapter call starts track 0 and clears the
   * flag; onCreate resets it to false.
   */
  private boolean refreshPending;

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;

  /**
   * Action and track waiting on a permission dialog or the settings screen; -1 in both means
   * nothing is pending. They are set before any dialog or request so the later callbacks know
   * which sound to set on which track.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Cleared when the cache service disconnects.
   */
  private CacheLoader cacheLoadTask;

  /**
   * Cancelled and dropped in onStop.
   */
  private Audio259622.CacheSyncTask cacheTask;
  /**
   * Set and flagged bound by cacheConnection; while it is null the context menu sends intents to
   * AudioCacheService instead of calling it.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;

  /**
   * Connection for AudioCacheService; once connected, the service is asked for the cache stored
   * under CACHE_FILENAME.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
      // The binder is expected to be a ServiceBinder whose service reference yields the
      // AudioCacheService; any other binder type makes these casts throw ClassCastException.
      cacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
      cacheBound = true;
      // Request cache when service is ready
      cacheService.requestCache(CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheLoadTask = null;
    }
  };

  /**
   * Connection for AudioService. On connect it refreshes the seek bar, starts blinking if playback
   * is paused, reconciles the service's playlist with this one and redraws the mode indicators.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
      playerService = (AudioService) ((ServiceBinder) iBinder).service.get();
      serviceBound = true;
      updateSeekBar();

      // A paused service makes the current time blink until a Preparing, Stopped or Playing
      // broadcast or onStop stops the timer.
      if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if (playlist != null && playerService != null) {
        Playlist servicePlaylist = playerService.getPlaylist();
        // Three cases: a non-empty service playlist that is the same as this one, so this activity
        // switches to the service's instance and the adapter shows it; a non-empty different
        // playlist, which is left untouched; or none or an empty one, so the service receives this
        // playlist.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Use the service's instance of the same playlist
            playlist = servicePlaylist;
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          playerService.setPlaylist(playlist);
          playerService.startIndex = 0;
          playerService.setAutoPlay(false);
        }

        // A refresh requested before the connection existed is carried out now by playing the
        // first track.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }

      // The indicators show the stored preference modes, because getShuffleMode and getRepeatMode
      // consult SharedPreferences before the playlist or service.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Each tick swaps visibility: with blinkOn true the text is shown, then the flag flips, so
   * consecutive ticks alternate shown and hidden.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeText != null) {
        if (blinkOn) {
          currentTimeText.setVisibility(View.VISIBLE);
        } else {
          currentTimeText.setVisibility(View.INVISIBLE);
        }

        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Copies the service position to the seek bar and time label, then reposts itself after one
   * second while the service reports playing; once playback stops or the seek bar is gone the
   * chain ends. A position of -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (playerService != null) {
        if (seekBar != null) {
          int position = playerService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (playerService.isPlaying()) {
            // Run again in one second
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the "listening to" text for sharing. With title T, artist A, album B and year Y the
   * inner text is "T (A, B, Y)". With album B only it is "T (B)". With no title the uri is used
   * instead. A stream with uri u appends it after a space, as in "T (A) u". A non-empty result is
   * passed through the listening_to string; a null item gives an empty string.
   */
  private String describeTrack(AudioItem item) {
    // Built up piece by piece; stays empty when the item is null or has neither title nor uri.
    String format = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        format += title;
        // Parentheses appear only when at least one detail is present: title Song with artist Ann
        // and year 1999 gives Song (Ann, 1999), while title Song alone gives Song.
        if (hasArtist || hasAlbum || hasYear) {
          format += " (";

          if (hasArtist) {
            format += artist;
            if (hasAlbum) {
              format += ", " + album;
            }
            if (hasYear) {
              format += ", " + year;
            }
          } else if (hasAlbum) {
            format += album;
            if (hasYear) {
              format += ", " + year;
            }
          } else if (hasYear) {
            format += year;
          }

          format += ")";
        }

        // Remote items also get their uri after the details; the no-title branch below uses the
        // uri whether or not the item is remote.
        if (item.isRemote()) {
          if (format.length() > 0) {
            format += " ";
          }

          format += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          format += item.uri;
        }
      }
    }

    // An empty result stays empty instead of being wrapped, so callers can detect it and
    // substitute their own fallback text.
    return format.length() == 0 ? "" : getString(R.string.listening_to, format);
  }

  /**
   * Runs a ringtone, notification or alarm request once storage write permission is held. Granted:
   * it acts at once and clears the pending fields. Rationale needed: it asks through
   * showConfirmDialog. Otherwise it requests the permission directly, using the group id as
   * request code so onRequestPermissionsResult can map the answer back to a sound type.
   */
  private void checkStoragePermission(int permissionRequestCode, int trackIndex) {
    pendingRequestCode = permissionRequestCode;
    pendingTrackIndex = trackIndex;

    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The listener runs later, so it reads the request code from the field stored
                // above.
                ActivityCompat.requestPermissions(Audio259622.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              // Cancel and any other button drop the pending request.
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        // Dismissing the dialog without a button reaches this listener rather than onClick, so the
        // pending request is dropped here too.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(message, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
      }
    } else {
      // Perform requested action
      switch (permissionRequestCode) {
        case RINGTONE_GROUP_ID:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_GROUP_ID:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_GROUP_ID:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        // A code other than the three sound groups does nothing, but the pending fields are still
        // cleared below.
        default:
          break;
      }

      // Action performed, no further need
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks Audio259622_PlaylistManager to load the stored playlist file not older than maxAge ms.
   * The answer comes back as a broadcast: PLAYLIST_LOADED installs the list and
   * PLAYLIST_NOT_LOADED triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.action.LOAD", null, this, Audio259622_PlaylistManager.class);
    intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Turns a lookup result into the track info dialog. The lookup fields are cleared at once, and
   * all dialog work is posted to handler so it runs on the activity's thread whichever thread
   * calls this; onPrepareDialog calls it directly with TrackInfo2.empty() when no lookup is
   * needed.
   */
  void showTrackInfo(AudioItem item, TrackInfo2 result) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed rather than dismissed, so the next
          // showDialog(GETTING_INFO_ID) builds it again through onCreateDialog.
          removeDialog(GETTING_INFO_ID);

          // The empty marker is compared by identity; with it, or with null, only the item title
          // and description are shown.
          if (result != null && result != TrackInfo2.empty()) {
            String line = System.getProperty("line.separator");
            // A stream's song title goes under the item title after a blank line, for example
            // Radio, then an empty line, then Song.
            if (result.getSongTitle().length() > 0) {
              trackTitle = item.title + line + line + result.getSongTitle();
            } else {
              trackTitle = item.title;
            }

            String status;
            // Any non-zero status counts as online; the block then lists listeners, peak, max and
            // bitrate, one per line.
            if (result.status != 0) {
              status = getString(R.string.metadata_status_online);
            } else {
              status = getString(R.string.metadata_status_offline);
            }
            status += line;
            status += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line;
            status += getString(R.string.metadata_peak_listeners, result.peakListeners) + line;
            status += getString(R.string.metadata_max_listeners, result.maxListeners) + line;
            status += getString(R.string.metadata_bitrate, result.bitrate);

            trackShoutcast = status;
          } else {
            trackTitle = item.title;
            trackShoutcast = "";
          }

          // Artist, album and year are blanked here for every result, so onPrepareDialog hides
          // those three rows.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          // A new dialog starts scrolled to the top.
          trackInfoScrollY = 0;

          // Set before showDialog, because onPrepareDialog only fills the view while this is true.
          showingTrackInfo = true;
          showDialog(TRACK_INFO_ID);

          isDifferentHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies a shuffle mode to this playlist and to the service's playlist, then updates the
   * indicator, stores the mode under PLAYLIST_MODE and shows the toast text if any. SHUFFLE
   * reshuffles the lists; SEQUENTIAL only changes the mode field.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffle;

      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // The service's playlist may be a different object from this one, so it receives the mode
    // separately.
    if (playerService != null) {
      Playlist list = playerService.getPlaylist();
      if (list != null) {
        list.shuffleMode = shuffle;
        if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
          // Only reshuffle the service's list if it does not already hold the same content
          if (playlist != null) {
            if (!list.hasSameTracks(playlist)) {
              list.shuffle();
            }
          } else {
            list.shuffle();
          }
        }
      }
    }

    updateShuffleIndicator(shuffle);

    // commit writes synchronously, so the next getShuffleMode call, such as on the next shuffle
    // button tap, reads the new mode.
    SharedPreferences settings = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffle.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * SEQUENTIAL and any other value reset the shuffle drawable and use inactiveColor; SHUFFLE keeps
   * the current drawable and tints it activeColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      switch (shuffle) {
        case SEQUENTIAL:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(inactiveColor, Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIcon.setColorFilter(activeColor, Mode.SRC_IN);
          break;
        default:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(inactiveColor, Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Repeat mode goes to the service and this playlist, then to the indicator and to the
   * REPEAT_MODE preference that getRepeatMode reads first. The options menu passes null toast
   * text, so its changes are silent; the repeat button passes a message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
    if (playerService != null) {
      playerService.setRepeatMode(repeat);
    }

    if (playlist != null) {
      playlist.repeatMode = repeat;
    }

    updateRepeatIndicator(repeat);

    SharedPreferences settings = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * ONE_TRACK is the only mode using the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted
   * activeColor, OFF and any other value inactiveColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      switch (repeat) {
        case OFF:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(inactiveColor, Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(activeColor, Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
          repeatIcon.setColorFilter(color);
          repeatIcon.setColorFilter(activeColor, Mode.SRC_IN);
          break;
        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(inactiveColor, Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Play and pause are mutually exclusive: pause shows only when playing is true and the service
   * holds this playlist, so a service playing another list still leaves play visible here. The
   * buttons are looked up whenever their cached fields are null.
   */
  private void updateControlVisibility(boolean playing) {
    // Show pause for currently playing item instead of play
    boolean currentPlaylistPlaying = playing && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (currentPlaylistPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (currentPlaylistPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for a non-null value that differs from lastBadHtml; null gives false, which
   * onPrepareDialog treats as no live lookup needed.
   */
  private boolean isDifferentHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * False unless the cache service is bound and the uri is non-empty; then it checks the local
   * file at the path the service gives for that uri.
   */
  private boolean isCachedFileExisting(String uri) {
    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text) {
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

  /**
   * Explains why write-settings access is needed and, on OK, opens the system screen for this
   * package. The pending request is stored first; onActivityResult continues it with
   * checkStoragePermission when access was granted, and cancel or dismissal clears it.
   */
  private void checkWriteSettingsAccess(int permissionRequestCode, int trackIndex) {
    pendingRequestCode = permissionRequestCode;
    pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.pelvario.chinesenew.yearsong"));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(message, listener, cancelListener);
  }

  /**
   * View looked up on first use and cached; nothing happens if the layout has no time_total view.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeText != null) {
      totalTimeText.setText(text);
    }
  }

  /**
   * Derives the active and inactive colours and tints the controls. -1 means no collapsing toolbar
   * colour: activeColor then comes from the toolbar theme style, or keeps its value if the theme
   * attribute is missing. inactiveColor is the theme's secondary colour for activeColor, or equals
   * activeColor without a toolbar theme.
   */
  private void applyThemeColors(int collapsingToolbarStatusBarColor) {
    if (collapsingToolbarStatusBarColor == -1) {
      int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarStyle != 0) {
        int style = ThemeUtils.getThemeStyle(this, toolbarStyle);
        activeColor = ThemeUtils.getStyleColor(style);
      }
    } else {
      activeColor = collapsingToolbarStatusBarColor;
    }

    inactiveColor = activeColor;

    int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarStyle != 0) {
      int style = ThemeUtils.getThemeStyle(this, toolbarStyle);
      inactiveColor = ThemeUtils.getSecondaryColor(style, activeColor);
    }

    ImageView playFab = (ImageView) findViewById(R.id.play);
    if (playFab != null) {
      playFab.setColorFilter(activeColor, Mode.SRC_IN);
    }

    ImageView pauseFab = (ImageView) findViewById(R.id.pause);
    if (pauseFab != null) {
      pauseFab.setColorFilter(activeColor, Mode.SRC_IN);
    }

    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(activeColor);
    }

    TextView timeText = (TextView) findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(activeColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(activeColor, Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(activeColor, Mode.SRC_IN);
    }

    // The mode indicators get the inactive tint here; updateShuffleIndicator and
    // updateRepeatIndicator apply the mode-specific tint when they run.
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(inactiveColor, Mode.SRC_IN);
    }

    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(inactiveColor, Mode.SRC_IN);
    }

    // A local lookup; the cached totalTimeText field is not touched.
    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(activeColor);
    }
  }

  /**
   * Starts SetRingtoneService for one track after checks taken in order: external storage mounted,
   * playlist loaded, valid index, not a live stream, and for ringtones a phone radio. Each failed
   * check shows its own long toast; on a device whose phone type is NONE a notification or alarm
   * sound is still allowed but a ringtone is refused.
   */
  private void setAsSound(int trackIndex, int type) {
    String status = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(status)) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }

        if (item != null) {
          boolean streaming = item.type.isLive();
          if (streaming) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
          } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
   * Cached lookup like setTotalTimeText; the blink timer hides and shows this same view.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeText != null) {
      currentTimeText.setText(text);
    }
  }

  /**
   * Selects trackIndex and asks the service to play it. The item is taken from the adapter, not
   * the playlist, so without an adapter or with a null item nothing is sent; without a service
   * only the selection changes.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    // recyclerView is set in onCreate and must exist before any track is played.
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (item != null) {
      if (playerService != null) {
        playerService.setPlaylist(playlist);

        playerService.startIndex = 0;
        playerService.setAutoPlay(false);

        // Send intent to play it
        Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
        intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        trackTitleText = null; // Clear so that it can be updated when received from player service
        // The play intent doubles as the bind intent, so the service is both started and bound
        // through it.
        if (!serviceBound) {
          // Bind to the service, creating it if needed
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so the title survives recreation
   * through onSaveInstanceState.
   */
  private void setTrackTitle(String text) {
    statusText = text;

    if (trackTitleText == null) {
      trackTitleText = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleText != null) {
      trackTitleText.setText(text);
    }
  }

  /**
   * Gives audio_event.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps one of the three RingtoneManager types to its label and throws for any other value;
   * setAsSound, its only caller, receives only those three types from this class.
   */
  private String getTypeLabel(int type) {
    String typeName;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeName;
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
   * afterwards. A playlist built without addTracks, carrying the key, current modes and owner
   * class, is placed in the manager's static slot first, and the array resource ids travel in the
   * intent. The result arrives as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING; both
   * hide the progress shown at the end.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio259622_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = STORAGE_KEY;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio259622_PlaylistManager.setLoadedPlaylist(expander.build());

    intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259622_track_files);
    intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259622_track_titles);
    intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259622_track_descriptions);
    intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259622_track_types);
    intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    // Save the playlist once it has been expanded
    intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshAction();
  }

  /**
   * Shows playlist in the list: the adapter is created once with row layout
   * audio_list_row_audio259622, and later calls only swap its playlist. The scroll position saved
   * by savePosition under listIndex is then restored.
   */
  void refreshAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio259622));
      } else {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // With a refresh pending, track 0 starts when the service is stopped, or when it is paused
      // on a different playlist; a service paused on this same playlist is left paused.
      boolean sameListPlaying = false;
      if (refreshPending && playlist != null && playerService != null) {
        sameListPlaying = playlist.isSamePlaylist(playerService.getPlaylist());

        if (playerService.isStopped() || (playerService.isPaused() && !sameListPlaying)) {
          playTrack(0);
        }

        refreshPending = false;
      }

    }
  }

  // Aligns the player service with the given playlist, keeping the service's current track selected
  private void syncServicePlaylist(Playlist viewPlaylist) {
    // Runs after a new playlist arrives. When the service's playlist differs from this one per
    // isEqualTo yet is the same playlist per isSamePlaylist, the view list takes over the
    // service's current track; the playback state is copied before the list is handed to the
    // service. A service holding a different playlist returns early and keeps it; a service with
    // none is simply given this one.
    if (playerService != null && viewPlaylist != null) {
      Playlist servicePlaylist = playerService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.verifyState();

        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(viewPlaylist)) {
            return;
          }

          // Select the track the service is on
          int currentIndex = servicePlaylist.getCurrentIndex();
          // The service's own index is kept unless it is -1 or points at a track other than the
          // service's current item. Then the item is searched in the view list with indexOf, then
          // with indexOfUri; if the current song now sits at position 4 of the new list, the
          // search returns 4 instead of the old index.
          if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), playerService.getCurrentItem())) {
            AudioItem compareItem = playerService.getCurrentItem();
            if (compareItem != null) {
              // First try to find the item itself
              currentIndex = viewPlaylist.indexOf(compareItem);
              if (currentIndex == -1) {
                // If that fails, try to find it by its uri
                currentIndex = viewPlaylist.indexOfUri(compareItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }

          // Update the target list index
          if (viewPlaylist.isValidIndex(currentIndex)) {
            // A -1 from the searches leaves the view list's current index unchanged.
            viewPlaylist.setCurrentIndex(currentIndex);
          }
        }

        viewPlaylist.playbackState = playerService.getPlaybackState();
      }

      playerService.setPlaylist(viewPlaylist);
      playerService.startIndex = 0;
    }
  }

  /**
   * The preference comes first, with OFF as the default for a missing key, so the fallbacks to
   * playlist and service are reached only if getSharedPreferences returned null. A stored name
   * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeat = null;

    SharedPreferences settings = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      repeat = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (repeat == null) {
      if (playlist != null) {
        repeat = playlist.repeatMode;
      } else if (playerService != null) {
        repeat = playerService.getRepeatMode();
      } else {
        repeat = Playlist.RepeatMode.OFF;
      }
    }

    return repeat;
  }

  /**
   * Same lookup order as getRepeatMode with SEQUENTIAL as the default; a stored name that is not a
   * ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffle = null;

    SharedPreferences settings = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      shuffle = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffle == null) {
      if (playlist != null) {
        shuffle = playlist.shuffleMode;
      } else if (playerService != null) {
        shuffle = playerService.getShuffleMode();
      } else {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffle;
  }

  /**
   * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row is
   * fully visible, plus the playlist's playback state and current track. refreshAdapter reads
   * listIndex back to restore the scroll.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);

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
   * True when the service's playlist is the same as this one per isSamePlaylist, whatever its
   * playback state; updateControlVisibility combines it with the playing flag to decide on pause.
   */
  private boolean isCurrentPlaylistPlaying() {
    boolean playing = false;

    if (playerService != null && playlist != null) {
      playing = playlist.isSamePlaylist(playerService.getPlaylist());
    }

    return playing;
  }

  /**
   * Settings.System.canWrite exists from API 23; older releases are treated as always writable.
   */
  private boolean canWriteSettings() {
    boolean result;

    int currentapiVersion = Build.VERSION.SDK_INT;

    if (currentapiVersion >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    } else {
      result = true;
    }

    return result;
  }

  /**
   * False only when the telephony manager reports PHONE_TYPE_NONE; without a manager it answers
   * true.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      int type = tm.getPhoneType();
      return type != TelephonyManager.PHONE_TYPE_NONE;
    }
    return true; // assume true if unable to be sure
  }

  /**
   * Expands the refresh action view when the item exists. Otherwise progressActive records the
   * request so onCreateOptionsMenu can show it once the menu is built; after a successful expand
   * the flag is false.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressActive = false;
    } else {
      progressActive = true;
    }
  }

  /**
   * Collapses the action view if there is one and clears progressActive in every case, so a later
   * menu rebuild does not show progress again.
   */
  void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressActive = false;
  }

  /**
   * Refetches the seek bar and syncs it with the service. It is enabled only when the service
   * holds this playlist; then, with a track loaded, max becomes the duration, the title is filled
   * if the title view was cleared, position and total time are shown with -1 read as 0:00, and
   * progressUpdater is scheduled while playing. Each call attaches a new change listener.
   */
  void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (playerService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);

        boolean prepared = playerService.hasTrack();
        if (prepared) {
          seekBar.setMax(playerService.getDuration());

          // playTrack and onStop null this field, so the first update afterwards takes the
          // now-playing text from the service.
          if (trackTitleText == null) {
            setTrackTitle(playerService.getNowPlayingText());
          }

          // Update current position
          int position = playerService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = playerService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          if (playerService.isPlaying()) {
            // Update the seek bar again in one second
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while the service holds this playlist; the time label
            // follows the thumb either way.
            if (fromUser && playerService != null) {
              if (isCurrentPlaylistPlaying()) {
                playerService.seekTo(progress);
              }

              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });

        // Show pause for currently playing item instead of play
        updateControlVisibility(playerService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The manager reads the playlist to save from its static slot, so setLoadedPlaylist must run
   * before the SAVE intent is sent; completion arrives as PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.action.SAVE", null, this, Audio259622_PlaylistManager.class);
    intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio259622_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; dismissal
   * without a button goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * A negative index such as -1 is ignored; any other index is played through playTrack.
   */
  @Override
  public void onItemClick(int itemIndex) {
    if (itemIndex >= 0) {
      playTrack(itemIndex);

      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry's item id is the track index and its group id the action, which is how
   * onContextItemSelected recovers both. The ringtone entry appears only on devices with a phone
   * radio and track info only when the item exists; an invalid index adds nothing.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
    if (playlist != null && playlist.isValidIndex(itemIndex)) {
      AudioItem item = playlist.getItem(itemIndex);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_INFO_MENU_ID, itemIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(RINGTONE_GROUP_ID, itemIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled) {
        menu.add(NOTIFICATION_GROUP_ID, itemIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        menu.add(ALARM_GROUP_ID, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(SHARE_GROUP_ID, itemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio259622_activity_title);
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
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * On return from the write-settings screen, granted access with a complete pending request
   * continues to the storage check, and missing access drops the request. Every request code is
   * also passed to super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          checkStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();

      Intent intent;

      // Play resumes the playlist's current index, or 0 without a playlist, and does nothing until
      // the service is bound.
      if (viewId == R.id.play) {
        if (playerService != null) {
          playerService.setPlaylist(playlist);

          playerService.startIndex = 0;

          // Send intent to start it
          intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
          intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (playerService != null) {
          intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (playerService != null) {
          intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // If the player is playing the currently selected playlist, pass the previous command to it
        boolean currentPlaylistPlaying = isCurrentPlaylistPlaying();
        // A true result implies playerService is non-null. Otherwise the selection only moves
        // within this playlist and the list is redrawn, without telling the service.
        if (currentPlaylistPlaying) {
          intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        // If the player is playing the currently selected playlist, pass the next command to it
        boolean currentPlaylistPlaying = isCurrentPlaylistPlaying();
        if (currentPlaylistPlaying) {
          intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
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
        // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          String shuffleOnToast = getString(R.string.audio_shuffle_is_on);
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleOnToast);
        } else {
          String shuffleOffToast = getString(R.string.audio_shuffle_is_off);
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleOffToast);
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeat = getRepeatMode();
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
        switch (repeat) {
          case OFF:
            String currentSongToast = getString(R.string.repeating_current_song);
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, currentSongToast);
            break;
          case ONE_TRACK:
            String allSongsToast = getString(R.string.repeating_all_songs);
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allSongsToast);
            break;
          case ALL_TRACKS:
            String repeatOffToast = getString(R.string.repeat_is_off);
            setRepeatMode(Playlist.RepeatMode.OFF, repeatOffToast);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * The item id is the track index; -1 and unknown groups go to super. Each recognised group
   * returns true whether or not it acted.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    int itemIndex = item.getItemId();
    Intent intent;
    if (itemIndex != -1) {
      int id = item.getGroupId();

      switch (id) {
        // Sound requests go through write-settings access first, then the storage permission, then
        // setAsSound.
        case RINGTONE_GROUP_ID:
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              checkStoragePermission(RINGTONE_GROUP_ID, itemIndex);
            } else {
              checkWriteSettingsAccess(RINGTONE_GROUP_ID, itemIndex);
            }
          }

          break;
        case NOTIFICATION_GROUP_ID:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              checkStoragePermission(NOTIFICATION_GROUP_ID, itemIndex);
            } else {
              checkWriteSettingsAccess(NOTIFICATION_GROUP_ID, itemIndex);
            }
          }

          break;
        case ALARM_GROUP_ID:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              checkStoragePermission(ALARM_GROUP_ID, itemIndex);
            } else {
              checkWriteSettingsAccess(ALARM_GROUP_ID, itemIndex);
            }
          }

          break;
        case SHARE_GROUP_ID:
          if (shareMenuEnabled) {
            intent = null;

            // Build the share message for the selected track
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(itemIndex);

              if (selectedItem != null) {
                String details = describeTrack(selectedItem);

                // describeTrack returns empty for an item without title or uri, and then the
                // fallback message built from ColorUtils.getName is used.
                String message = details.length() == 0 ? getString(R.string.listening_to, ColorUtils.getName(this, toolbarSwatch)) : details;

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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
        case TRACK_INFO_MENU_ID:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(itemIndex);
            if (selectedItem != null) {
              // Only the pending item is set here; onPrepareDialog for GETTING_INFO_ID starts the
              // actual lookup.
              selectedItem.type.isLive();
              pendingTrackItem = selectedItem;
              showDialog(GETTING_INFO_ID);
            }
          }

          break;
        // Download and cache requests differ only in the third startDownload argument and the
        // AUTOPLAY extra, false here and true for CACHE_MENU_ID. Live or non-downloadable items
        // are ignored; without a bound cache service the request goes to AudioCacheService as an
        // intent.
        case DOWNLOAD_MENU_ID:
          if (playlist != null) {
            AudioItem selectedItem = (AudioItem) playlist.getItem(itemIndex);
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
              // Download
              if (cacheService != null) {
                cacheService.startDownload(selectedItem.uri, false, false);
              } else {
                intent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", selectedItem.uri);
                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }

          break;
        // Deletes the cached copy, through the bound service or by a DELETE intent.
        case UNCACHE_MENU_ID:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(itemIndex);
            if (selectedItem != null) {
              // Delete
              if (cacheService != null) {
                cacheService.deleteCachedFile(selectedItem.uri);
              } else {
                intent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", selectedItem.uri);
                startService(intent);
              }
            }
          }
          break;
        case CACHE_MENU_ID:
          if (playlist != null) {
            AudioItem selectedItem = (AudioItem) playlist.getItem(itemIndex);
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
              // Download
              if (cacheService != null) {
                cacheService.startDownload(selectedItem.uri, false, true);
              } else {
                intent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", selectedItem.uri);
                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", true);
                startService(intent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
          }

          break;
        // Cancelling needs a bound cache service; there is no intent path here.
        case CANCEL_MENU_ID:
          if (playlist != null && cacheService != null) {
            AudioItem selectedItem = playlist.getItem(itemIndex);
            if (selectedItem != null) {
              cacheService.cancelDownload(selectedItem.uri);
            }
          }

          break;
        // Play and queue both call playTrack with the index.
        case PLAY_MENU_ID:
          playTrack(itemIndex);

          getEventName();
          getActivityTitleForAnalytics();
          break;
        case QUEUE_MENU_ID:
          playTrack(itemIndex);

          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only when the service holds this playlist and the index is its
        // current track; a menu on any other row does nothing.
        case PAUSE_MENU_ID:
          if (playerService != null && playlist != null) {
            if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
              playerService.startIndex = 0;
              playerService.setAutoPlay(false);

              intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
              startService(intent);
            }
          }

          break;
        case STOP_MENU_ID:
          if (playerService != null && playlist != null) {
            if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
              playerService.startIndex = 0;
              playerService.setAutoPlay(false);

              intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
              startService(intent);
            }
          }

          break;
        // On the current track, replay seeks to 0 and resets the stored progress; on any other
        // track only the stored progress is reset, which needs the cache service. The list is
        // redrawn when anything changed.
        case REPLAY_MENU_ID:
          if (playerService != null && playlist != null) {
            boolean refresh = false;

            if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
              playerService.startIndex = 0;
              playerService.setAutoPlay(false);
              playerService.seekTo(0);

              // Reset the stored progress of the track
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(itemIndex), 0);
              }

              refresh = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(itemIndex), 0);
              refresh = true;
            }

            if (refresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }

          break;
        default:
          // Unknown groups return super's answer directly, skipping handled = true.
          return super.onContextItemSelected(item);
      }

      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * Builds the controls and list, restores dialog and title state, then obtains the playlist:
   * while the manager is already loading it waits for the broadcast; an expandable playlist is
   * loaded asynchronously; otherwise it is built from resource arrays here and shown at once.
   * Theme colours are applied last, after all views exist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio259622_activity_title);

    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      // The controls layout is inflated into the stub; if inflation gives no view the stub is
      // hidden.
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);

      View controlsInflatedView = controlsStub.inflate();
      if (controlsInflatedView == null) {
        controlsStub.setVisibility(View.GONE);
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

    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setOnClickListener(this);
    }

    ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setOnClickListener(this);
    }

    // Set up the track list
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The layout must contain the recycler view; it is used without a null check here and in
    // playTrack.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (toolbarSwatch == -1) {
      toolbarSwatch = ColorUtils.getDefaultColor(this);
    }

    boolean pendingTrackInfo = false;
    if (savedInstanceState != null) {
      // Keys match those written by onSaveInstanceState.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means a lookup was running; it also keeps a stored playlist from
      // being accepted below.
      pendingTrackInfo = pendingTrackItem != null;

      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Restores the title text saved from statusText.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Any refresh request from before recreation is dropped.
    refreshPending = false;

    // If the service is loading the playlist, leave the expandable flag as is and wait for the playlist
    if (!Audio259622_PlaylistManager.isLoading(this)) {
      // Only accept a stored playlist when no track info is being shown or fetched
      boolean loadFileIfPresent = !showingTrackInfo && !pendingTrackInfo;

      // Determine if playlist is expandable
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio259622_track_types, R.array.Audio259622_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // With track info shown or pending, maxAge is 0 instead of PLAYLIST_MAX_AGE_MILLISECS.
        long maxAge = loadFileIfPresent ? PLAYLIST_MAX_AGE_MILLISECS : 0;
        loadPlaylist(maxAge);
      } else {
        // Initialize the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = STORAGE_KEY;
        expander = expander.addTracks(this, R.array.Audio259622_track_files, R.array.Audio259622_track_titles, R.array.Audio259622_track_descriptions, R.array.Audio259622_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();

        // The resource-built playlist is shown at once.
        refreshAdapter();
      }
    } else {
      // With no saved state the expandable flag is recomputed; after recreation the saved flag is
      // kept while the load finishes.
      if (savedInstanceState == null) {
        // Determine if playlist is expandable
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio259622_track_types, R.array.Audio259622_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Show progress while the playlist is being expanded
      if (Audio259622_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume configuration
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Initialize ad banner(s)
    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Initialize rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // The current rotation is kept as lastRotationValue.
    if (display != null) {
      lastRotationValue = display.getRotation();
    }

    applyThemeColors(-1);
  }

  /**
   * Creates the two managed dialogs. The track info view is kept in trackInfoView for
   * onPrepareDialog and onSaveInstanceState, and OK or cancel clears showingTrackInfo; the
   * progress dialog is indeterminate.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case TRACK_INFO_ID:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };

        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, listener)
            .setOnCancelListener(cancelListener)
            .create();
        break;
      case GETTING_INFO_ID:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops a running lookup and removes the dialog so it is
        // rebuilt next time; with no task running, cancelling only dismisses it.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;

              pendingTrackItem = null;
              removeDialog(GETTING_INFO_ID);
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
   * Pins or removes the share item, and keeps the refresh item only when needRefreshAction is set,
   * replaying a progress request recorded in progressActive. The menu is finished by the base
   * class's three-argument onCreateOptionsMenu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      // Always show the share option in the action bar
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // If sharing is not enabled, don't show its option
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressActive) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels a running lookup, forgets the pending item and drops the service reference; the
   * binding itself is released in onStop.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Cancel any running track info task
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackItem = null;

    playerService = null;
  }

  /**
   * goto_current_track answers with the no_current_track toast. Repeat items act only when a
   * playlist is loaded.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      // Share prefers the service's now-playing text when a track is loaded, ignoring the no_track
      // placeholder, and appends the uri for remote items: text Song with uri u gives
      // listening_to(Song), a space and u. Otherwise the playlist's current item is described, and
      // if both give nothing the fallback message is used.
      case R.id.share:
        String message = "";

        if (playerService != null && playerService.hasTrack()) {
          String title = playerService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = playerService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.isRemote()) {
              if (message.length() > 0) {
                message += " ";
              }

              message += currentItem.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = describeTrack(playlist.getCurrentItem());
        }

        if (message.length() == 0) {
          message = getString(R.string.listening_to, ColorUtils.getName(this, toolbarSwatch));
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

        startActivity(intent);
        handled = true;
        break;
      case R.id.stop:
        if (playerService != null) {
          Intent serviceIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;
      // Refresh saves the list position first, then rebuilds the playlist through the manager.
      case R.id.refresh:
        savePosition();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * Saves list position and player state each time the activity leaves the foreground, and clears
   * retainingInstance.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePosition();

    retainingInstance = false;
  }

  /**
   * Fills the dialogs each time they are shown. For track info, each section shows its text, or is
   * hidden with its heading and divider when empty. For the progress dialog, it starts the lookup
   * suited to the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_ID) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title falls back to track_has_no_title.
          if (trackTitle != null && trackTitle.length() > 0) {
            titleText.setText(trackTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (artistText != null) {
            artistText.setText(trackArtist);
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

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if (albumText != null) {
            albumText.setText(trackAlbum);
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

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if (yearText != null) {
            yearText.setText(trackYear);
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

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if (shoutcastText != null) {
            shoutcastText.setText(trackShoutcast);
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

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (descriptionText != null) {
            descriptionText.setText(trackDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Restore the saved scroll position
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Scrolling is posted so it runs after the new text is laid out; trackInfoScrollY
            // comes from saved state or 0.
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

          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }

    } else if (id == GETTING_INFO_ID) {
      if (pendingTrackItem != null) {
        // Live items use AudioLoader unless isDifferentHtml says no lookup is needed, in which
        // case the empty result is shown at once.
        if (pendingTrackItem.type.isLive()) {
          boolean differentHtml = isDifferentHtml(pendingTrackItem.uri);
          if (differentHtml) {
            final AudioItem item = pendingTrackItem;
            pendingTrackItem = item;

            trackInfoTask = new AudioLoader(new Audio259622LoadCallbackImpl(this, item));
            AudioLoader task = (AudioLoader) trackInfoTask;
            String filename = pendingTrackItem.uri;

            task.execute(filename);
          } else {
            TrackInfo2 result = TrackInfo2.empty();
            showTrackInfo(pendingTrackItem, result);
          }
        } else {
          final AudioItem item = pendingTrackItem;
          pendingTrackItem = item;

          Audio259622TrackInfoReadyListener callback = new Audio259622TrackInfoReadyListener(this, item);

          // Asset items are read through an AssetFileDescriptor with the playlist folder
          // prepended: folder music and uri a.mp3 open music/a.mp3, while a null or empty folder
          // keeps a.mp3.
          if (item.isAsset()) {
            trackInfoTask = new AssetTrackInfoTask(callback);
            try {
              String filename = pendingTrackItem.uri;
              String folder = playlist != null ? playlist.folder : null;

              if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
              }

              // Use an AssetFileDescriptor for local files
              AssetFileDescriptor afd = getAssets().openFd(filename);
              AssetTrackInfoTask task = (AssetTrackInfoTask) trackInfoTask;
              task.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();

              trackInfoTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(GETTING_INFO_ID);

                    showToast(getString(R.string.error_getting_info, item.uri));
                  }
                });
              }
            }
          } else {
            // Other local items are read by FileInfoTask from the uri string.
            trackInfoTask = new FileInfoTask(callback);
            FileInfoTask task = (FileInfoTask) trackInfoTask;
            String filename = pendingTrackItem.uri;

            task.execute(filename);
          }
        }
      } else {
        // Without a pending item the progress dialog is removed at once.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(GETTING_INFO_ID);
            }
          });
        }
      }
    }
  }

  /**
   * Checks the radio entries matching the stored shuffle and repeat modes each time the menu
   * opens; an unknown repeat mode checks off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null) {
      SubMenu shuffleMenu = shuffle.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int radioId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem radioMode = shuffleMenu.findItem(radioId);
        if (radioMode != null) {
          radioMode.setChecked(true);
        }
      }
    }

    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null) {
      SubMenu repeatMenu = repeat.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        int repeatId;
        switch (repeatMode) {
          case OFF:
            repeatId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatId = R.id.repeat_mode_all;
            break;
          default:
            repeatId = R.id.repeat_mode_off;
            break;
        }

        MenuItem radioRepeat = repeatMenu.findItem(repeatId);
        if (radioRepeat != null) {
          radioRepeat.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A grant runs setAsSound for the stored track; an empty result array from a cancelled request,
   * or a denial, does nothing. The pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_GROUP_ID:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission granted
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_GROUP_ID:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_GROUP_ID:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Clear any pending action since it was processed
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Only for expandable playlists: ads are refreshed and the manager's stored status picks the
   * path, EXPANDED re-expands, SAVED reloads with the 24-hour limit, and any other status changes
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      // Reload or expand the playlist depending on its stored status
      PlaylistStatus status = Audio259622_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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

  /**
   * Marks that the activity is being recreated with retained state; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores the dialog, title and refresh state read back by onCreate. The dialog's scroll offset
   * is captured only while the track info dialog is showing; otherwise no offset is written and
   * onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // If getting track info, keep the item so that it can continue later
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackArtist);
    savedInstanceState.putString("TrackInfoYear", trackYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds to AudioService unless a binding exists or is pending, registers three receivers and
   * syncs the seek bar. Each receiver is created only when its field is null; onStop unregisters
   * and nulls them, so each start registers a fresh set.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // If not already bound to the player service, bind to it or if not created, start a new one
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      String action;
      Intent intent;

      action = "com.pelvario.chinesenew.yearsong.audio.action.START";
      intent = new Intent(action, null, this, AudioService.class);
      intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);

      // BIND_AUTO_CREATE creates the service if it is not running; the START action and
      // PLAYER_TYPE 0 travel with the bind intent.
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Set up a receiver for player state changes
    if (playerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playerReceiver = new AudioServiceReceiver();
      if (playerReceiver != null) {
        registerReceiver(playerReceiver, intentFilter);
      }
    }

    // Set up a receiver to get updates on whether the ringtone has been set or there was an error
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    // Set up a receiver for playlist manager broadcasts
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Runs again from onServiceConnected once the binding completes.
    updateSeekBar();
  }

  /**
   * Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache task,
   * unbinds if a binding was made or merely requested, unregisters the receivers, stops the blink
   * with the time left visible, drops cached views and hides refresh progress.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Save an expandable playlist unless a save is already running
    if (playlistExpandable && !Audio259622_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (playerReceiver != null) {
      unregisterReceiver(playerReceiver);
      playerReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    if (blinkTimer != null) {
      blinkTimer.stop();
    }

    if (currentTimeText != null) {
      currentTimeText.setVisibility(View.VISIBLE);
    }

    trackTitleText = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * A swatch of -1 leaves the controls background unchanged; the theme colours are reapplied
   * either way with the collapsing toolbar colour.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int collapsingToolbarStatusBarColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(collapsingToolbarStatusBarColor);
  }

  // Receives the result of setting a ringtone, notification or alarm sound
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if ("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR".equals(action)) {
      }

    }
  }

  // A receiver that can be notified when the playlist is loaded or unloaded
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * LOADED and EXPANDED both install the manager's playlist with the stored modes, sync it with
     * the service, redraw, and pass it to the player when the player was on the old list. LOADED
     * also saves it, syncs the seek bar and restarts the blink if paused, while EXPANDED hides
     * refresh progress. NOT_LOADED falls back to expansion.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if ("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service with the old playlist;
        // a service without a playlist counts as matching.
        boolean playerPlaylistIsMatching = playerService != null
            && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio259622_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          // Start with the persisted repeat and shuffle mode
          playlist = loadedPlaylist;
          // The stored preference modes override whatever modes the manager's list carries.
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          // Reconcile what's playing in the service with the result
          syncServicePlaylist(playlist);

          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          savePlaylist();

          if (playerPlaylistIsMatching) {
            // Hand the new playlist contents to the player
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
          }

          updateSeekBar();

          // Blink the time while the current playlist is paused
          if (playerService != null && isCurrentPlaylistPlaying()) {
            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playerPlaylistIsMatching = playerService != null
            && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

        // Update the current playlist
        Playlist loadedPlaylist = Audio259622_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          // Start with the persisted repeat and shuffle mode
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          // Reconcile what's playing in the service with the result
          syncServicePlaylist(playlist);

          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (playerPlaylistIsMatching) {
            // Hand the new playlist contents to the player
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
          }
        }

        hideRefreshAction();
      } else if ("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Only ERROR_EXPANDING ends the refresh progress; a status name that is not a
          // PlaylistStatus constant makes valueOf throw.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
   * Mirrors player broadcasts into the controls and ignores all of them while the service holds a
   * different playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isCurrentPlaylistPlaying()) {
        if ("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.STATE");
          intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

          // Preparing shows pause and resets the time to 0:00; Stopped resets the time, shows play
          // and clears the title unless it already reads no_track; Playing resyncs the seek bar;
          // Paused shows play and starts the blink. Each state change redraws the list.
          switch (state) {
            case Preparing:
              if (playerService != null) {
                setTrackTitle(playerService.getNowPlayingText());
              }

              updateControlVisibility(true);

              if (blinkTimer != null && currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              break;
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");

              updateControlVisibility(false);

              if (blinkTimer != null && currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
              }

              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              updateSeekBar();
              updateControlVisibility(true);

              if (blinkTimer != null && currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updateControlVisibility(false);

              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            default:
              break;
          }

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // A missing position extra counts as 0.
            int position = intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);

            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String title = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.NOW_PLAYING_TEXT");

          // An empty title becomes no_track; while stopped, any other title is blanked unless the
          // current text already reads no_track.
          if (title == null || title.length() == 0) {
            title = getString(R.string.no_track);
          } else {
            if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              // When stopped, clear the title unless it already shows "no track"
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                title = "";
              }
            }
          }

          setTrackTitle(title);
        } else if ("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.pelvario.chinesenew.yearsong.broadcast.ERROR".equals(action)) {
          String error = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE");
          if (error != null) {
            setTrackTitle(error);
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
   * Background pass over the playlist that reconciles cache entries with the files on disk and
   * with the player. activity must be set before execute, since doInBackground reads its fields
   * directly; the result is a Boolean telling whether any entry changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio259622 activity;

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final Object doInBackground(Object[] filenames) {

      boolean changedStatus = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // fileAvailable below needs cacheWifiOnly to be true, so when it is false each downloaded
        // entry is marked not downloaded.
        boolean cacheWifiOnly = CachePolicy.isCachingAllowed();
        boolean hasNetwork = CachePolicy.isAutoDownloadEnabled();

        if (activity.playerService != null) {
          // Find the track the player is on, if it is playing this playlist
          boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
          AudioItem currentService = playlistIsPlaying ? activity.playerService.getCurrentItem() : AudioItem.empty();

          // Synchronize status between visible tracks and what the player service is doing
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            // Cancellation is checked before each item, so onStop can end the pass early.
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean currentlyServiced = item.isSameTrack(currentService);
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                boolean itemDownloaded = cacheItem.downloaded;
                if (itemDownloaded) {
                  // Make sure the downloaded file still exists
                  boolean fileAvailable = cacheWifiOnly && activity.isCachedFileExisting(uri);
                  if (!fileAvailable) {
                    // Mark the file as not downloaded so that it can be downloaded again
                    activity.cacheService.setDownloaded(uri, false);
                    changedStatus = true;
                  }
                }

                CacheItem.CacheState cacheStatus = cacheItem.state;
                // Queued entries restart only when hasNetwork is true and the item is downloadable
                // and not live; a playing or streaming entry is set to stopped unless it is this
                // playlist's current service track.
                if (hasNetwork && cacheStatus == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    // Resume queued downloads
                    activity.cacheService.startDownload(item.uri, false, false);
                  }
                } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                  // Make sure no tracks appear as if they're still playing if not playing the track
                  if (!playlistIsPlaying || !currentlyServiced) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changedStatus = true;
                  }
                }
              }

              // Mirror the player's state for the current track
              if (playlistIsPlaying && currentlyServiced) {
                // For the service's current track the entry mirrors the player, STREAMING or
                // PLAYING while playing and PAUSED while paused; a stopped player leaves it as it
                // is.
                if (activity.playerService.isPlaying()) {
                  if (activity.playerService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changedStatus = true;
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changedStatus = true;
                  }
                } else if (activity.playerService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changedStatus = true;
                }
              }
            }
          }
        } else {
          // Without a player, only check that downloaded files still exist
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                  && !(cacheWifiOnly && activity.isCachedFileExisting(uri))) {
                activity.cacheService.setDownloaded(uri, false);
                changedStatus = true;
              }
            }
          }
        }
      }

      return new Boolean(changedStatus);
    }

    @Override
    protected final void onPostExecute(Object changedStatus) {

      // The list is redrawn only for an uncancelled pass that changed something.
      boolean changed = (Boolean) changedStatus;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
