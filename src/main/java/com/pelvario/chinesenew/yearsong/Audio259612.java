/*
 * An activity that lists audio tracks in a RecyclerView under a bar of play, pause, previous,
 * next, seek, shuffle and repeat controls, and plays the tracks through a bound AudioService. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by the playlist manager service through LOAD, EXPAND and SAVE
 * intents, whose results come back as broadcasts to PlaylistManagerReceiver. Playback changes come
 * back as broadcasts to AudioServiceReceiver, which updates the seek bar, buttons and title text.
 * A long press on a row opens a context menu for track info (fetched on a background task behind a
 * progress dialog), for setting the track as ringtone, notification or alarm sound (after a
 * write-settings step and then a storage permission step), for sharing, and for cache actions.
 * Shuffle and repeat modes are stored in shared preferences and pushed to both the activity's
 * playlist and the service's.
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
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio259612 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	/**
	 * Dialog ids for the legacy showDialog, onCreateDialog and onPrepareDialog calls: 2 shows the
	 * collected track info, 3 is the progress dialog shown while that info is being fetched.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code passed to startActivityForResult when the system write-settings screen is
	 * opened; onActivityResult matches it to continue the permission chain.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Key in getPreferences for the first fully visible list row, written by savePlaybackState and
	 * read back by refreshPlaylistAdapter to restore the list position.
	 */
	private final static String PREF_LIST_INDEX = "listIndex";
	/**
	 * The STATE_ keys below name the Bundle entries written in onSaveInstanceState and read back
	 * in onCreate; STATE_GETTING_TRACK_INFO holds the parcelable item whose lookup was in
	 * progress.
	 */
	private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String STATE_LAST_BAD_HTML = "LastBad7Html";
	private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String STATE_START_PROGRESS = "StartProgressWhenActionReady";
	private final static String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private final static String STATE_STATUS_TEXT = "StatusText";
	private static boolean firstLaunch = true;
	/**
	 * One helper shared by all instances of this activity; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * -1 until onCreate fills it from ColorUtils.getDefaultColor; the share actions pass it to
	 * ColorUtils.getName to build fallback text when a track has no label.
	 */
	int defaultTint = -1;
	// Toolbar.
	private int toolbarColor;
	// Saved state.
	private String statusText = null;
	// Saved track info.
	View trackInfoView;
	/**
	 * The track info dialog reads these fields in onPrepareDialog; showTrackInfo fills them from a
	 * lookup, onCreate restores them from the Bundle, and trackInfoView (the inflated dialog body)
	 * supplies the scroll offset saved in trackInfoScrollY.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is running; set before the progress dialog is shown and cleared when
	 * the lookup ends, fails or is cancelled. It is saved across recreation so onCreate knows a
	 * lookup was open.
	 */
	AudioItem pendingTrackInfoItem = null;
	/**
	 * The running lookup task, kept so the progress dialog's cancel handler and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info lookup failed. It is written on the main thread from
	 * a posted runnable; isNewBadHtml compares against it so the same failing stream is not
	 * queried again and only its title is shown.
	 */
	volatile String lastBadHtml = null;
	// Other fields.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while the track info dialog is up; cleared by its OK button or cancel and saved so a
	 * recreated activity reopens the dialog content.
	 */
	boolean showingTrackInfo = false;
	// Permission request types.
	private final static int REQUEST_AS_RINGTONE = 1;
	private final static int REQUEST_AS_NOTIFICATION = 2;
	private final static int REQUEST_AS_ALARM = 3;
	/**
	 * Keys in getPreferences where savePlaybackState stores the playlist's playback state name and
	 * current track index.
	 */
	private final static String STATE_PLAYLIST = "playerState";
	private final static String STATE_CURRENT_TRACK = "currentTrack";
	/**
	 * Both are -1 when no permission step is pending; otherwise the type is one of the REQUEST_AS_
	 * values and the code is the playlist position chosen in the context menu.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionCode = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so fast mode toggles replace the shown text instead of
	 * stacking toasts.
	 */
	private Toast toast = null;
	// Button colors.
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	// Audio controls.
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private boolean needsReload;
	private boolean retainingInstance;
	/**
	 * Null until cacheConnection connects; the cache actions in onContextItemSelected send intents
	 * to AudioCacheService instead when it is null.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	// Receivers.
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop so it stops walking the playlist once the activity is
	 * hidden.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Whether the playlist goes through the playlist manager; decides whether onRestart reloads
	 * and onStop saves. Saved across recreation.
	 */
	private boolean playlistIsExpandable;
	// Toolbar items.
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation request made before the menu item existed; onCreateOptionsMenu
	 * replays it and startRefreshAnimation clears it once the item is expanded.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for playlists handled by the
	 * playlist manager.
	 */
	private boolean needRefreshAction;
	// Context menu options.
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	// The list of tracks to display and play.
	private Playlist playlist;
	private CacheLoader pendingLoader;
	// Controls.
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped by each blinker tick to alternate the current time view between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the main thread with the activity; background lookup callbacks post through it so
	 * dialog and toast work runs on the main thread.
	 */
	private final Handler handler = new Handler();
	// Screen rotation seen when the activity was created.
	private int displayRotation = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		// NOTE: This method is called on the main thread.
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder; its service field yields the
			// AudioService instance this activity then drives directly.
			audioService = (AudioService)((ServiceBinder)binder).service.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service stops the blinking so the time stays steady.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}
			// Reconciles playlists: a service with no tracks gets the activity's playlist without
			// auto play; a service holding the same playlist keeps its own instance, which the
			// activity and adapter adopt so the shown order matches what plays. A service with a
			// different playlist is left alone, so isPlayingCurrentPlaylist stays false and the
			// controls stay inactive.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Same tracks: keep the service's playlist and its order.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
					if (audioListAdapter != null) {
						audioListAdapter.setPlaylist(servicePlaylist);
					}
				}
				if (needsReload) {
					playTrackAt(0);
					needsReload = false;
				}
			}
			// The indicators are redrawn from the stored preferences, which is where the modes
			// live between sessions.
			updateShuffleIndicator(getShufflePreference());
			updateRepeatIndicator(getRepeatModePreference());
		}

		@Override
		// NOTE: This method is normally called on the main thread.
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Once the cache service is bound it is asked to load the cache data file this
			// activity's tracks use.
			cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
			cacheBound = true;
			cacheService.requestCache("Audio259612_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A disconnect also drops any loader waiting on the cache.
			pendingLoader = null;
		}
	};
	/**
	 * Each tick shows or hides the current time text, so it blinks. AudioServiceReceiver starts it
	 * on Playing, Preparing and Stopped, and it is stopped on Paused, on connecting to a paused
	 * service and in onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	 * Pulls the position from the service and reschedules itself 1000 ms later only while the
	 * service is playing, so it stops on its own after a pause or stop. A position of -1 shows as
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		// NOTE: This method is normally called on the main thread.
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update the progress once a second while playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share or "listening to" text. The artist, album and year that are present go in
	 * brackets after the title. For example, title "Song", artist "A" and year "2001" give "Song
	 * (A, 2001)". Title "Song", album "Best" and year "1999" give "Song (Best, 1999)". Remote
	 * items also get a space and their URI. Without a title only the URI is used, and a null item
	 * gives an empty label.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String label;
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else {
						if (haveAlbum) {
							title += album;
							if (haveYear) {
								title += ", " + year;
							}
						} else {
							if (haveYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				label = title;
			} else {
				// No title. Try the URI.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					label = audioItem.uri;
				} else {
					label = "";
				}
			}
		} else {
			label = "";
		}
		// Empty stays empty rather than being wrapped, so callers can test the length and
		// substitute their fallback text; otherwise the label is set into the listening_to format
		// string.
		return label.length() == 0 ? "" : getString(R.string.listening_to, label);
	}

	/**
	 * Stores the pending type and position first, because the rationale dialog and the permission
	 * result arrive later and read them from the fields. With the permission already granted it
	 * sets the sound at once and clears the pending values; an unknown type does nothing but still
	 * clears them.
	 */
	private void ensureStoragePermission(int requestType, int requestCode) {
		pendingPermissionType = requestType;
		pendingPermissionCode = requestCode;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is pendingPermissionType, which equals
									// requestType here, so onRequestPermissionsResult can tell
									// which sound type was asked for.
									ActivityCompat.requestPermissions(Audio259612.this, new String[] {
											"android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
									break;
								// Declining or dismissing the rationale drops the pending action,
								// so a later grant from elsewhere does not set a sound.
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingPermissionCode = -1;
									break;
								default:
									pendingPermissionType = -1;
									pendingPermissionCode = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionCode = -1;
							}
						});
			} else {
				// Don't show the rationale (first try or permission system turned the option off).
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						requestType);
			}
		} else {
			switch (requestType) {
			case REQUEST_AS_RINGTONE:
				setAsRingtoneOrSound(requestCode, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_AS_NOTIFICATION:
				setAsRingtoneOrSound(requestCode, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_AS_ALARM:
				setAsRingtoneOrSound(requestCode, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionCode = -1;
		}
	}

	/**
	 * Asks the playlist manager to read the saved playlist JSON file if it is no older than
	 * maxAgeMsecs. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
	 * second makes PlaylistManagerReceiver expand the playlist afresh.
	 */
	private void loadPlaylist(long maxAgeMsecs) {
		Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.action.LOAD", null, this,
				Audio259612_PlaylistManager.class);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259612_playlist.json");
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
		startService(intent);
	}

	/**
	 * May be called from a loader callback off the main thread, so only the task fields are
	 * cleared here and all dialog and view work is posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					// TrackInfo2.empty() is compared by identity. It marks the case where there is
					// no stream data, and then only the title is shown.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						// For a stream that reports a song, the title gets two line breaks and the
						// song: item "Radio One" with song "Tune" shows "Radio One", a blank line,
						// then "Tune". A nonzero status is shown as online, then listener counts
						// and bitrate follow on separate lines.
						final String newLine = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = ((trackInfo.status != 0) ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + newLine +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
										trackInfo.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// No lookup here fills artist, album or year, so those sections are hidden by
					// onPrepareDialog; the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri); // Swallow the return value.
				}
			});
		}
	}

	/**
	 * One listener handles both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean showPause) {
		// Pause is shown only while the service is playing this activity's playlist, so a service
		// busy with another playlist always leaves Play visible; exactly one of the two buttons is
		// visible afterwards.
		showPause = showPause && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on keeps the current icon and tints it with the primary colour; any other mode
	 * resets the icon and tints it with the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SHUFFLE:
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the activity's playlist and reshuffles it, then on the service's playlist,
	 * which is reshuffled only when it holds different tracks so one shuffle order is not replaced
	 * by a second. The mode is stored under PLAYLIST_MODE, which getShufflePreference reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShufflePreference call right after this
				// sees the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Off and unknown modes show the plain repeat icon in the secondary colour; one-track shows
	 * the repeat-one icon and all-tracks the plain icon, both in the primary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service, the activity's playlist, the indicator and the REPEAT_MODE
	 * preference in that order, then toasts the message if one was given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Gate used by the controls and receivers: false when the service is not bound, no playlist is
	 * loaded, or the service holds a different playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isNewBadHtml(String html) {
		// A null URI gives false; otherwise true unless it equals the last failing stream URI.
		return (html != null && !html.equals(lastBadHtml));
	}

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
	 * Write-settings access is granted from a system settings screen rather than a runtime dialog,
	 * so after the user confirms, that screen is opened for this package and onActivityResult
	 * continues with the storage permission step.
	 */
	private void ensureWriteSettingsPermission(int requestType, int requestCode) {
		pendingPermissionType = requestType;
		pendingPermissionCode = requestCode;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.pelvario.chinesenew.yearsong"));
							startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionCode = -1;
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionCode = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionCode = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if access was granted and an action is pending, the
		// chain continues with the storage permission; if not, the pending action is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionCode != -1) {
					ensureStoragePermission(pendingPermissionType, pendingPermissionCode);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isCellularDevice()) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio259612_activity_title);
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
		// Delegates to the shared helper with the "material" style name.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands the whole playlist to the service and starts at the playlist's
				// current index, or 0 with no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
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
				// With the service on this playlist, previous and next go to the service;
				// otherwise only the local selection moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
						if (recyclerViewAdapter != null) {
							recyclerViewAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
						if (recyclerViewAdapter != null) {
							recyclerViewAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored preference rather than the playlist, so it agrees
				// with the indicator drawn from that preference.
				if (getShufflePreference() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (getRepeatModePreference()) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The item id carries the playlist position set when the menu was built; -1 and unknown
		// groups are left to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			handled = true;
			int group = item.getGroupId();
			Intent shareIntent;
			switch (group) {
			// The sound actions need write-settings access first and storage permission second;
			// without write-settings access the chain starts at the settings screen and resumes
			// through onActivityResult.
			case 3: // Alarm.
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQUEST_AS_ALARM, position);
					} else {
						ensureWriteSettingsPermission(REQUEST_AS_ALARM, position);
					}
				}
				break;
			case 2: // Notification.
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQUEST_AS_NOTIFICATION, position);
					} else {
						ensureWriteSettingsPermission(REQUEST_AS_NOTIFICATION, position);
					}
				}
				break;
			case 1: // Ringtone.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQUEST_AS_RINGTONE, position);
					} else {
						ensureWriteSettingsPermission(REQUEST_AS_RINGTONE, position);
					}
				}
				break;
			case 4: // Share.
				// Shares the item's label, or, when the item has neither title nor URI, the
				// listening_to text built from ColorUtils.getName for defaultTint.
				if (shareMenuEnabled) {
					shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String message = buildTrackLabel(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										ColorUtils.getName(this, defaultTint));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6: // Track info.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLive();
						// Showing the progress dialog runs onPrepareDialog, which starts the
						// lookup for pendingTrackInfoItem.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			// Cache actions go straight to the bound cache service, or to AudioCacheService by
			// intent when it is not bound.
			case 13: // Cancel download.
				if (playlist != null && cacheService != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 19: // Delete cached file.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case 17: // Stop.
				// Stop and pause act only when the chosen row is the current track of the playlist
				// the service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 16: // Pause.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track of the playing playlist: seek to 0 and reset its cached
			// progress. For any other track: only reset the cached progress, which needs the cache
			// service. The rows are redrawn only when something changed.
			case 18: // Play from start.
				if (audioService != null && playlist != null) {
					boolean refreshNeeded = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						refreshNeeded = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							refreshNeeded = true;
						}
					}
					if (refreshNeeded) {
						RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
						if (recyclerViewAdapter != null) {
							recyclerViewAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Play and Stream both start the chosen row through playTrackAt.
			case 15: // Play.
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 14: // Stream.
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Only downloadable, non-live items are downloaded; group 11 plays when done (the
			// third argument and the AUTOPLAY extra are true) while group 12 only downloads.
			case 11: // Download and play.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // Download.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			default:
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
		// The controls are hooked up after the stub inflates, because the buttons live in the
		// inflated music_controls layout.
		setToolbarTitle(R.string.Audio259612_activity_title);
		// View stub for first-time inflation of audio controls.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Hook up the audio controls.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
		// Get the RecyclerView.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Only the first create fills the tint; -1 marks it as not yet set.
		if (defaultTint == -1) {
			defaultTint = ColorUtils.getDefaultColor(this);
		}
		// True when the Bundle shows a track info dialog was open or a lookup was pending; it
		// makes the saved playlist load with a maximum age of 0.
		boolean showingStoredTrackInfo = false;
		// Get saved state items.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingStoredTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				showingStoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			// The restored status text is put back on the title view at once, before the service
			// connects.
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		needsReload = false;
		// When the playlist manager is idle the resource arrays decide: an expandable playlist is
		// loaded through the manager, otherwise it is built here at once. When the manager is
		// already busy, the flags are computed only on a first start (a Bundle already restored
		// them) and the refresh animation is requested if expanding; with no menu yet, that
		// request is held in startProgressWhenReady.
		if (!Audio259612_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio259612_track_types,
					R.array.Audio259612_track_files);
			if (playlistIsExpandable) {
				// Load the saved playlist; a fresh one is loaded while track info is showing.
				needRefreshAction = true;
				// The normal maximum age is 86400000 ms (24 hours).
				loadPlaylist(!showingTrackInfo && !showingStoredTrackInfo ? 86400000L : 0L);
			} else {
				// Build the playlist directly from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same key is used by expandPlaylist, so both paths produce playlists with the
				// same key.
				expander.key = "Audio259612/playlist_740839_633959_259612";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio259612_track_files,
						R.array.Audio259612_track_titles, R.array.Audio259612_track_descriptions, R.array.Audio259612_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShufflePreference();
				resourceExpander.repeatMode = getRepeatModePreference();
				resourceExpander.ownerClassName = getClass().getName();
				// The playlist is built synchronously from the arrays, so the adapter can be
				// attached at once.
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The playlist manager is already loading or expanding the playlist.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio259612_track_types,
						R.array.Audio259612_track_files);
				playlistIsExpandable = needRefreshAction;
			}
			if (Audio259612_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, layout);
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take its colours from the toolbar theme until
		// onToolbarSwatchReady supplies an accent.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Create and show a track info dialog.
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
		case DIALOG_GET_TRACK_INFO:
			// Show a modal dialog and get the track info.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the lookup and removes the dialog so the next
			// request builds a fresh one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is on, the share item is forced into the toolbar with its icon; otherwise
		// it is removed.
		if (shareOptionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for playlists from the playlist manager; an animation
		// requested before the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Any running lookup is cancelled so its callback does not post dialog work for a
		// destroyed activity, and the blinker's ticks are stopped.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// Let go of the service.
		audioService = null;
		blinker.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemActionHandled = true;
		String message;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The list position is saved before the playlist is rebuilt, so refreshPlaylistAdapter
			// scrolls back to it.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			message = "";
			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the URI of a remote item; e.g. "Song" from a remote item gives the
			// listening_to text, a space, then the URI. Without a service track it uses the label
			// of the playlist's current item.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildTrackLabel(playlist.getCurrentItem());
				}
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
						ColorUtils.getName(this, defaultTint));
			}
			Intent intent;
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent messageIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(messageIntent);
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// Repeat items need a loaded playlist; without one they fall through to the superclass.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				itemActionHandled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				itemActionHandled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				itemActionHandled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			itemActionHandled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			itemActionHandled = false;
			break;
		default:
			itemActionHandled = false;
			break;
		}
		return itemActionHandled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state each time the activity leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing or empty title shows the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descLabel = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descLabel != null) {
						descLabel.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (descView != null) {
						descView.setText(trackInfoDescription);
						descView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog lays out its
							// content; trackInfoScrollY is 0 for a new dialog and the saved offset
							// after recreation.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descLabel != null) {
						descLabel.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (descView != null) {
						descView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Picks the lookup by source: a live stream queries its URI with AudioLoader unless
			// that URI failed last time, an asset opens a file descriptor for AssetTrackInfoTask,
			// and anything else goes to FileInfoTask with the URI.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					if (isNewBadHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						AudioLoader.LoadCallback listener = new AudioLoader.LoadCallback() {
							@Override
							public final void onLoaded(TrackInfo2 trackInfo) {
								showTrackInfo(audioItem, trackInfo);
							}

							@Override
							public final void onError(String uri, int code) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GET_TRACK_INFO);
											// Remember the failing stream so it isn't queried again.
											lastBadHtml = audioItem.uri;
											Toast.makeText(Audio259612.this, R.string.error_could_not_get_selected_item,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						AudioLoader shoutcastTask = new AudioLoader(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { audioItem.uri });
					} else {
						// Already had this error and nothing's changed.
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					Audio259612TrackInfoReadyListener listener = new Audio259612TrackInfoReadyListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String uri = audioItem.uri;
							String playlistFolder = (playlist != null) ? playlist.folder : null;
							// Asset URIs are relative to the playlist folder: folder "music" and
							// URI "a.mp3" open "music/a.mp3"; an empty or missing folder leaves
							// the URI as is.
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								uri = playlistFolder + "/" + uri;
							}
							AssetManager assets = getAssets();
							AssetFileDescriptor descriptor = assets.openFd(uri);
							assetTask.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										Toast.makeText(Audio259612.this, R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// No pending item means there is nothing to look up; the progress dialog is
				// dismissed by a post with an error toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
							Toast.makeText(Audio259612.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int itemId;
				Playlist.ShuffleMode mode = getShufflePreference();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int itemId;
				switch (getRepeatModePreference()) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_AS_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_AS_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_AS_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionCode = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are refreshed on return: EXPANDED status expands again and
		// SAVED reloads with a maximum age of 86400000 ms; other statuses do nothing.
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio259612_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
		// Marks that a configuration change is retaining the instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a lookup is running, so a missing key restores as
		// null.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save the scroll position.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistIsExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Create an intent to bind and start if needed.
		playerType = PodcastPreferences.getPlayerType(this);
		// BIND_AUTO_CREATE creates the service if needed, and serviceBinding is set first so a
		// repeat onStart before connection does not bind again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.pelvario.chinesenew.yearsong.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Set up receivers for notifications from the audio, ringtone and playlist services.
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
			IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Brings the seek bar up to date with a service that may already be bound from an earlier
		// start.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Manager-backed playlists are saved for the next start unless the manager is already
		// saving or expanding, which would write the file itself.
		if (playlistIsExpandable && !Audio259612_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist for the next start.
			savePlaylist();
		}
		// Cancel the cache status sync.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when a bind is done or still pending, so an onServiceConnected for a stopped
		// activity does not arrive later.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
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
		// Drop the references to the controls.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh item and clears any pending animation request.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor) {
		// -1 means no dark colour was found, so the control bar keeps its background; the accent
		// goes to applyToolbarColors either way, where -1 again means use the theme.
		if (primaryDarkColor != -1) {
			toolbarColor = primaryDarkColor;
			LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (bottomLayout != null) {
				bottomLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The primary colour is the accent, or with -1 the colour of the toolbar theme style; if no
	 * toolbar theme exists it keeps its previous value. The secondary colour is derived from the
	 * theme and the primary, or equals the primary without a theme. Primary tints play, pause,
	 * previous, next, the title and both times; secondary tints the shuffle and repeat indicators.
	 */
	private void applyToolbarColors(int accent) {
		int theme;
		if (accent == -1) {
			theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, theme));
			}
		} else {
			primaryColor = accent;
		}
		secondaryColor = primaryColor;
		theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, theme), primaryColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, position valid, item not a
	 * live stream, and a phone radio for ringtones; each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the type, and reports back by
	 * broadcast.
	 */
	private void setAsRingtoneOrSound(int position, int toneType) {
		AudioItem audioItem;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(toneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!isCellularDevice() && toneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE", toneType);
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
			// getRingtoneTypeName puts the sound kind into the message.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(toneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void playTrackAt(int position) {
		// The playlist's current index moves even when nothing plays, so the selection follows the
		// tap.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, and playback needs both an item and a bound service.
		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar set the title from the service's
			// now-playing text.
			trackTitleView = null;
			// If the service is not yet bound, the same play intent is used to bind;
			// onServiceConnected then updates the seek bar.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Maps the three RingtoneManager types to their display names; any other value throws
		// IllegalArgumentException.
		String typeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	private void setTrackTitle(String title) {
		// The text is kept in statusText so it survives recreation and can be compared with the
		// no_track placeholder.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Hands the manager an empty playlist with this activity's key, modes and owner, plus the
	 * resource ids of the track arrays and the file name, and asks it to save after expanding. The
	 * result arrives as a PLAYLIST_EXPANDED broadcast, which stops the refresh animation.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio259612_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio259612/playlist_740839_633959_259612";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShufflePreference();
		expander.repeatMode = getRepeatModePreference();
		expander.ownerClassName = getClass().getName();
		// The manager reads this playlist from its static slot, so it must be set before the
		// intent is sent.
		Audio259612_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259612_track_files);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259612_track_titles);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio259612_track_descriptions);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259612_track_types);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259612_playlist.json");
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			// Specify a list adapter.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// The first call attaches a new adapter; later calls swap the playlist into the
			// existing one so the list keeps its state.
			if (adapter == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio259612));
			} else {
				AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
				if (audioListAdapter != null) {
					audioListAdapter.setPlaylist(playlist);
				}
			}
			// Scrolls to the row saved by savePlaybackState, or row 0 when none was saved.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (needsReload && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Restarts from the first track only when the service is stopped, or paused on a
				// different playlist, so a paused track of this playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					// Start playback over with the first track.
					playTrackAt(0);
				}
				needsReload = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatModePreference() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored name defaults to OFF; valueOf throws IllegalArgumentException for a name
			// not in the enum and never returns null, so the fallbacks below run only when no
			// preferences object is returned.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	private Playlist.ShuffleMode getShufflePreference() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Same scheme as the repeat preference, with SEQUENTIAL as the default name.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void savePlaybackState() {
		if (layoutManager != null) {
			// RecyclerView.NO_POSITION (e.g. an empty list) is stored as row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(STATE_PLAYLIST, playlist.playbackState.name());
						editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings;
		// Before Android M apps do not need to ask for write-settings access, so this is true
		// there.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	private boolean isCellularDevice() {
		// Defaults to true when no telephony manager is available; only an explicit
		// PHONE_TYPE_NONE counts as a device without a phone radio.
		boolean isCellular = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isCellular = false;
			}
		}
		return isCellular;
	}

	private void startRefreshAnimation() {
		// Before the menu exists the request is only recorded; onCreateOptionsMenu expands the
		// item later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	void updateSeekBar() {
		// The seek bar is looked up each call because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is active only while the service plays this activity's playlist; max is
			// the track duration and -1 times show as "0:00".
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int time = audioService.getDuration();
					if (time != -1) {
						setTotalTimeText(TimeFormatter.format(time));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second progress loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// Only user drags seek, and only on this activity's playlist; the time
						// text follows the thumb in either case.
						if (fromTouch && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static slot, then a SAVE intent asks it to
	 * write the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.action.SAVE", null, this,
				Audio259612_PlaylistManager.class);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259612_playlist.json");
		Audio259612_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void applyLoadedPlaylist(Playlist playlist) {
		// Hands a newly loaded playlist to the service. If the service's playlist is neither equal
		// to the activity's nor the same playlist per isSamePlaylist, the method returns and the
		// service keeps its own.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verifyState();
				if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// Keep the service's current track selected in the new playlist.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = playlist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes the service's playback state before being handed over, so
				// the rows show what is really playing.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Background pass that matches cache entries with files on disk and with what the service is
	 * playing. The activity field must be set before execute. It returns whether any entry
	 * changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio259612 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean playlistChanged;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean deleteCache = CachePolicy.isCachingAllowed();
				boolean downloadQueue = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used so no row
					// counts as current.
					AudioItem serviceItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					playlistChanged = false;
					int playlistSize = activity.playlist.size();
					for (int position = 0; position < playlistSize && !isCancelled(); ++position) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem != null) {
							String key = audioItem.uri;
							boolean currentItem = audioItem.isSameTrack(serviceItem);
							if (activity.cacheService.contains(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.downloaded) {
									// A downloaded entry whose file is gone is marked not
									// downloaded; when caching is not allowed fileExists is false,
									// so every downloaded entry is marked not downloaded.
									boolean fileExists = deleteCache && activity.cacheService != null && key != null && key.length() > 0 &&
											new File(activity.cacheService.getPath(key)).exists();
									if (!fileExists) {
										activity.cacheService.setDownloaded(key, false);
										playlistChanged = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, queued downloadable, non-live items are
								// started; otherwise rows marked playing or streaming that are not
								// the service's current track are reset to stopped.
								if (downloadQueue && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										activity.cacheService.startDownload(audioItem.uri, false, false);
									}
								} else {
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										// Items the service is not playing are marked stopped.
										if (!playlistMatch || !currentItem) {
											activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
											playlistChanged = true;
										}
									}
								}
							}
							// The current track's state is set fresh on each pass: streaming or
							// playing while it plays, paused when paused.
							if (playlistMatch && currentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										playlistChanged = true;
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										playlistChanged = true;
									}
								} else {
									if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
										playlistChanged = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound service only the file check runs.
					playlistChanged = false;
					int playlistSize = activity.playlist.size();
					for (int position = 0; position < playlistSize && !isCancelled(); ++position) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem != null) {
							String key = audioItem.uri;
							if (activity.cacheService.contains(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.downloaded) {
									boolean fileExists = deleteCache && activity.cacheService != null && key != null && key.length() > 0 &&
											new File(activity.cacheService.getPath(key)).exists();
									if (!fileExists) {
										activity.cacheService.setDownloaded(key, false);
										playlistChanged = true;
									}
								}
							}
						}
					}
				}
			} else {
				playlistChanged = false;
			}
			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean playlistChanged) {
			// A cancelled pass does not redraw, even if it already changed entries.
			if (!isCancelled() && playlistChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		// NOTE: This method is always called on the main thread.
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		// NOTE: This method is always called on the main thread.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another playlist's playback does not change these controls.
			if (isPlayingCurrentPlaylist()) {
				if ("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.STATE");
					intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState name, since valueOf throws on null
					// or unknown names.
					switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stop clears the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text becomes the no_track placeholder; a non-empty one
					// is blanked while the service is stopped and the title is not the
					// placeholder.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.pelvario.chinesenew.yearsong.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		// NOTE: This method is always called on the main thread.
		public void onReceive(Context context, Intent intent) {
			boolean onlyTrackPlaylist;
			String action = intent.getAction();
			if ("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service is bound and has no playlist or the activity's previous
				// playlist, computed before the playlist is replaced; only then is the new
				// playlist pushed to the service below.
				onlyTrackPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatModePreference();
				Playlist.ShuffleMode shuffleMode = getShufflePreference();
				Playlist servicePlaylist = Audio259612_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null) {
					// The manager's playlist replaces the activity's, with the stored repeat and
					// shuffle modes applied before the service and adapter see it.
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShufflePreference());
					updateRepeatIndicator(getRepeatModePreference());
					// A loaded playlist is saved again here; the expanded branch below does not,
					// since the expand request already asked the manager to save.
					savePlaylist();
					if (onlyTrackPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.stop();
							}
						}
					}
				}
			} else if ("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				onlyTrackPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatModePreference();
				Playlist.ShuffleMode shuffleMode = getShufflePreference();
				Playlist servicePlaylist = Audio259612_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShufflePreference());
					updateRepeatIndicator(getRepeatModePreference());
					if (onlyTrackPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus value; only an expansion error
					// stops the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

}
