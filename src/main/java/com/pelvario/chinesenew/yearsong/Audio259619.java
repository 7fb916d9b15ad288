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
 * Acts as its own click, item-click and context-menu listener, so every button and list row routes
 * back into onClick, onItemClick or onCreateItemContextMenu here.
 */
public class Audio259619 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	private static boolean sEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The info* fields hold what the track info dialog (id 2) shows; showTrackInfo or the
	 * TrackInfoTask listener fills them, and they are saved and restored across recreation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Track whose info is being fetched; set before showDialog(3), read by onPrepareDialog to
	 * start the fetch, and cleared when the result arrives or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared against a stream's uri by isNewBadHtml; saved and restored under the "LastBad7Html"
	 * key.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be up; OK or cancel clears it, and onPrepareDialog fills the
	 * dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means unset; onCreate replaces it with ColorUtils.getDefaultColor, and it feeds the
	 * fallback share text.
	 */
	int themeColor = -1;
	/**
	 * The activity's own list; onServiceConnected may swap in the service's instance when both are
	 * the same playlist, so later edits then reach the service too.
	 */
	private Playlist playlist;
	/**
	 * True when the track arrays must be expanded through the playlist manager; it decides loading
	 * in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or adapter setup plays track 0 and clears it; onCreate
	 * resets it to false.
	 */
	private boolean needsRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * -1 means no ringtone request is in flight; otherwise 1, 2 or 3 for ringtone, notification or
	 * alarm, matching the permission request codes.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the list position of the chosen track, which setAsRingtone uses as an index; -1 means
	 * none.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Set when playerConnection connects and nulled in onDestroy; nearly every use is null-checked
	 * because binding completes asynchronously.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection; while it is null, the download and delete actions fall back to
	 * starting the cache service with an intent.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The view fields are looked up lazily; titleView and seekBar are nulled in onStop, and
	 * titleView also in playTrack, so bindSeekBar re-reads the title from the service.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The refresh action item, kept only while needRefresh is set.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start it; saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh action stays in the options menu; true when the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * One reused Toast so quick successive messages replace each other instead of queuing.
	 */
	private Toast toast = null;
	/**
	 * Starting tints, both replaced by applyToolbarColors once onCreate runs.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private CacheLoader cacheRecord;
	private CacheStateTask cacheTask;
	/**
	 * serviceStarted marks a bind already issued, so onStart does not bind twice before
	 * onServiceConnected fires; onStop unbinds if either flag is set.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * These flags gate which context-menu and options-menu entries appear and whether their
	 * handlers act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private int toolbarColor;
	/**
	 * Flipped on each blinker tick to alternate the current-time view between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Each receiver is non-null only between its registration in onStart and its unregistration in
	 * onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created with the activity, so posted runnables run on the main thread; background results
	 * use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Captured once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Last title text set, kept so it survives recreation and so state handlers can tell it apart
	 * from the no_track placeholder.
	 */
	private String statusText;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View infoView;
	/**
	 * On connect it takes the service out of the binder, shows its position, and reconciles the
	 * service's playlist with the activity's before refreshing the mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries the service object itself, so calls below go straight to the
			// running service.
			audioService = (AudioService) ((ServiceBinder) service).service.get();

			serviceBound = true;

			// Now that the service is known, the seek bar can be enabled and filled if the service
			// plays our list.
			bindSeekBar();

			// A paused service makes the current time blink, as the Paused broadcast handler does.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (refreshBlinker != null) {
					refreshBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				// Make sure the service and this activity share the same playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, simply takes ours, without autoplay and
				// starting at 0.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// When both hold the same playlist, the activity adopts the service's instance
					// so index and state stay shared; a different playlist is left untouched in
					// the service.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Update the list layout.
						AudioListAdapter adapter = (AudioListAdapter)
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (needsRefresh) {
					// Play the first song in the new list
					playTrack(0);
					needsRefresh = false;
				}
			}

			// Indicators are redrawn from the saved preferences because the connection can arrive
			// after onCreate drew them.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * On connect it keeps the cache service and asks it to load the records file named below; a
	 * disconnect drops both the service flag and cacheRecord.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			audioCacheService.requestCache("Audio259619_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRecord = null;
		}
	};
	/**
	 * Each tick toggles the current-time view between visible and invisible; the Paused state
	 * starts it and Preparing, Stopped and Playing stop it and force the view visible.
	 */
	private BlinkTimer refreshBlinker = new BlinkTimer(new Runnable() {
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
	 * Polls the service once per second while it plays, and reposts itself only while isPlaying is
	 * true, so the loop ends by itself on pause or stop.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none to report, so the text falls
					// back to "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Keep updating while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio259619.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Valid only when the cache service is bound, the uri is non-empty and the file at the cache
	 * service's path for that uri exists.
	 */
	private static boolean isCachedFileValid(Audio259619 activity, String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Builds "title (album, artist, year)" leaving out empty parts. For example "Song", album "A"
	 * and year "2001" give "Song (A, 2001)". URL items add the uri after a space. Without a title
	 * only the uri is used, and a non-empty result passes through listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// Null and empty strings count alike as missing.
				boolean albumSet = (album != null && album.length() > 0);
				boolean artistSet = (artist != null && artist.length() > 0);
				boolean yearSet = (year != null && year.length() > 0);

				text = title;
				// With only artist and year set, "Song", "B" and "2001" give "Song (B, 2001)";
				// with none of the three set the title stands alone.
				if (albumSet || artistSet || yearSet) {
					text += " (";
					if (albumSet) {
						text += album;
						if (artistSet) {
							text += ", " + artist;
						}

						if (yearSet) {
							text += ", " + year;
						}
					} else if (artistSet) {
						text += artist;

						if (yearSet) {
							text += ", " + year;
						}
					} else if (yearSet) {
						text += year;
					}
					text += ")";
				}

				// Remote items get their uri appended even when a title is present, so the shared
				// text carries the address.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		// An empty result stays empty so callers can detect it and substitute their own fallback
		// text.
		text = text.length() == 0 ? "" : getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Stores the request first so the asynchronous grant path in onRequestPermissionsResult knows
	 * which track and type to use; if storage access is already granted, it acts at once and
	 * clears the pending pair.
	 */
	private void requestStoragePermission(int requestCode, int buttonId) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = buttonId;

		// Check if we have write permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both dialog buttons share this listener, so it must tell them apart by
						// the button code; anything but OK abandons the request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio259619.this,
										new String[]
												{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener
						= new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				// The result arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; any
				// other code does nothing but still clears the pending state.
				case 1:
					setAsRingtone(buttonId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(buttonId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(buttonId, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file if it is younger than maxAgeMillis;
	 * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Try to load the playlist from the file
		Intent intent = new Intent(
				"com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.action.LOAD",
				null,
				this,
				Audio259619_PlaylistManager.class);
		// The same file name is used by savePlaylistToFile and expandPlaylist, so all three read
		// and write one file.
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
				"Audio259619_playlist.json");
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows stream metadata for a live item; the pending fields are cleared at once, while dialog
	 * work is posted to the main-thread handler because callers may run elsewhere.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 result) {
		pendingTask = null;
		pendingItem = null;
		// handler is final and set at construction, so this branch is always taken.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String newLine = System.getProperty("line.separator");

					// A null result, or one identical to TrackInfo2.empty(), counts as no metadata
					// and shows only the item's own title.
					if (result != null && result != TrackInfo2.empty()) {
						// A stream named "Radio" playing "Song" gets the title "Radio", a blank
						// line, then "Song".
						if (result.getSongTitle().length() > 0) {
							infoTitle = item.title
									+ newLine
									+ newLine
									+ result.getSongTitle();
						} else {
							infoTitle = item.title;
						}

						// Status reads online when result.status is nonzero, followed by
						// current/unique, peak and maximum listeners and bitrate, each on its own
						// line.
						infoShoutcast = (result.status != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ newLine
								+ getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners,
								result.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners,
								result.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate,
								result.bitrate);
					} else {
						// Couldn't get metadata for this track
						infoTitle = item.title;
						infoShoutcast = "";
					}

					// Streams carry no artist, album or year, so these are blanked and
					// onPrepareDialog hides their sections; the description scroll starts at the
					// top.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;

					showingTrackInfo = true;
					// The progress dialog was removed first, so the info dialog replaces it.
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle keeps the current drawable and gets the active tint; sequential and any other mode
	 * restore the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator
				= (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies the mode to the activity's list and the service's list, redraws the indicator,
	 * persists the choice and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
	                            String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reshuffles at once; switching back only changes the mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// A service list with the same tracks as ours is left to the shuffle above; only a
				// differing list is shuffled here.
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save the preference to disk so we can restore it when we restart.
		SharedPreferences prefs
				= getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name, which getShuffleMode parses back with valueOf; commit
				// writes synchronously.
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}

		// Menu paths pass null to change the mode silently; the indicator buttons pass a message.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain icon in the inactive tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the plain icon, both in the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator
				= (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Pushes the mode to the service through its setter and to the activity list directly, then
	 * redraws and persists it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
	                           String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the preference to disk so we can restore it when we restart.
		SharedPreferences prefs = getSharedPreferences(
				"com.pelvario.chinesenew.yearsong.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Builds an OK/Cancel dialog where both buttons call the same listener; Back or an outside tap
	 * reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dlgBuilder
				= new android.support.v7.app.AlertDialog.Builder(this);

		dlgBuilder.setMessage(message).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener);

		dlgBuilder.create().show();
	}

	/**
	 * Shows exactly one of play or pause; "playing" only counts when the service is on our
	 * playlist, so another list's playback shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying) {
			isPlaying = isPlayingCurrentPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true for a non-null value that differs from lastBadHtml, false for null or a match;
	 * onPrepareDialog fetches stream metadata only when it is true.
	 */
	private boolean isNewBadHtml(String html) {
		boolean isNew = false;

		if (html != null) {
			isNew = !html.equals(lastBadHtml);
		}

		return isNew;
	}

	/**
	 * Explains the need for WRITE_SETTINGS, then opens the system screen for this package; the
	 * outcome returns to onActivityResult under request code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int buttonId) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = buttonId;

		// Explain why we need the write permission
		DialogInterface.OnClickListener okListener
				= new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent requestIntent
								= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						requestIntent.setData(
								Uri.parse(
										"package:com.pelvario.chinesenew.yearsong"));
						// Request code 50 is the one onActivityResult checks before moving on to
						// the storage permission step.
						startActivityForResult(requestIntent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
				}
			}
		};

		// Cancelled by pressing the Back button
		DialogInterface.OnCancelListener cancelListener
				= new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, okListener, cancelListener);
	}

	/**
	 * Hands newPlaylist to the service, first moving its cursor to the service's playing track
	 * when the service holds another copy of the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// Get playlist from service,
			// and set our position in it to match the new one.
			Playlist listFromService = audioService.getPlaylist();
			if (listFromService != null) {
				Playlist.verifyState();
				// If the service already holds exactly our current list, no index copying is
				// needed and only the playback state is copied below.
				if (!listFromService.isEqualTo(playlist)) {
					// A service busy with a different playlist is left alone; the method returns
					// without installing the new list.
					if (!listFromService.isSamePlaylist(newPlaylist)) {
						return;
					}

					int copyFromIndex = listFromService.getCurrentIndex();
					// The service's index is trusted only if it still points at the item actually
					// playing; otherwise the playing item is searched for in the new list, first
					// as an item and then by uri, so index 3 in the old copy can become 5 in the
					// new one.
					if (copyFromIndex == -1
							|| !AudioItem.isSameTrack(listFromService.getItem(copyFromIndex),
							audioService.getCurrentItem())) {
						AudioItem trackFromService = audioService.getCurrentItem();
						if (trackFromService != null) {
							copyFromIndex = newPlaylist.indexOf(trackFromService);
							if (copyFromIndex == -1) {
								copyFromIndex = newPlaylist.indexOfUri(
										trackFromService.uri);
							}
						} else {
							copyFromIndex = -1;
						}
					}

					// If no match is found, -1 fails isValidIndex and the new list keeps its own
					// cursor.
					if (newPlaylist.isValidIndex(copyFromIndex)) {
						newPlaylist.setCurrentIndex(copyFromIndex);
					}
				}
				// The new list inherits the service's playback state so play/pause displays stay
				// consistent.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service has no list at all, which simply installs the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Checks only that the service holds the same playlist as ours, not whether audio is playing;
	 * callers combine it with isPlaying or getPlaybackState.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// The service could be playing any list.
		// Make sure it's the current list.
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 there is no per-app write-settings grant, so it reports true.
	 */
	private boolean canWriteSettings() {
		boolean writeSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// We need this permission to set ringtones and sounds on Marshmallow
			// and above
			writeSettings = Settings.System.canWrite(this);
		}

		return writeSettings;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager
				= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports
		// false, which hides the ringtone entry and blocks that type.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			final int duration = Toast.LENGTH_SHORT;
			// Created once with empty text; later calls only change the text and show it again.
			if (toast == null) {
				toast = Toast.makeText(this, "", duration);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int swatchColor) {
		// -1 means no palette swatch, so the active colour comes from the toolbar theme style, or
		// stays unchanged if the theme attribute is missing.
		if (swatchColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, themeId));
			}
		} else {
			activeColor = swatchColor;
		}

		// The inactive colour defaults to the active one and becomes the theme's secondary colour
		// for it when a toolbar theme exists.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemeStyle(this, themeId), activeColor);
		}

		// Play, pause, previous, next, title and both times take the active colour.
		ImageView control = (ImageView) findViewById(R.id.play);
		if (control != null) {
			control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		control = (ImageView) findViewById(R.id.pause);
		if (control != null) {
			control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textControl = (TextView) findViewById(R.id.track_title);
		if (textControl != null) {
			textControl.setTextColor(activeColor);
		}

		textControl = (TextView) findViewById(R.id.time_current);
		if (textControl != null) {
			textControl.setTextColor(activeColor);
		}

		control = (ImageView) findViewById(R.id.prev);
		if (control != null) {
			control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		control = (ImageView) findViewById(R.id.next);
		if (control != null) {
			control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Both mode indicators start in the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator apply the active tint when a mode is on.
		control = (ImageView) findViewById(R.id.indicator_shuffle);
		if (control != null) {
			control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		control = (ImageView) findViewById(R.id.indicator_repeat);
		if (control != null) {
			control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textControl = (TextView) findViewById(R.id.time_total);
		if (textControl != null) {
			textControl.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not live and, for ringtones, the device has telephony; each failure shows its
	 * own toast.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selected = null;
				if (playlist.isValidIndex(position)) {
					selected = playlist.getItem(position);
				}

				if (selected != null) {
					// Live streams have no file to copy, so they are refused with the type's name
					// in the message.
					if (!selected.type.isLive()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService does the work and reports back with RINGTONE_SET
							// or ERROR broadcasts to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_ITEM",
									selected);
							intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types used here are accepted; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes the given row current, hands our list to the service and sends its play action with
	 * the track index; nothing happens unless the adapter has an item at that row and the service
	 * is known.
	 */
	private void playTrack(int positon) {
		if (playlist != null) {
			playlist.setCurrentIndex(positon);
		}

		// Relies on onCreate having set recyclerView.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem newTrack = null;
		if (adapter != null) {
			newTrack = (AudioItem) adapter.getItem(positon);
		}

		if (newTrack != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				// The service supplies its own action strings, so the intent targets whatever
				// class audioService actually is.
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", positon);

				startService(intent);
				// Clearing titleView makes bindSeekBar fetch the new now-playing text from the
				// service.
				titleView = null;
				// When not bound yet, binding is started and onServiceConnected later calls
				// bindSeekBar; otherwise it is called directly.
				if (!serviceBound) {
					serviceStarted = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					bindSeekBar();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Remembers the text in statusText before showing it, so the title survives recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Publishes a playlist shell with key, modes and owner to the manager, then asks it to expand
	 * the resource arrays and save the result; PLAYLIST_EXPANDED or ERROR later stops the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio259619_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio259619/playlist_740839_633959_259619";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager reads this static before handling EXPAND, so it must be set before
		// startService.
		Audio259619_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio259619_track_files);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio259619_track_titles);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio259619_track_descriptions);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio259619_track_types);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
				"Audio259619_playlist.json");
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the scroll row
	 * saved by savePlaybackState.
	 */
	void setupPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio259619));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list's scroll position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// A fresh install has no saved row, so it scrolls to 0.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (needsRefresh && playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// With && binding tighter, this autoplays when the service is stopped, or when it
				// is paused on another list; a service paused on our list is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * The saved preference wins and defaults to OFF when unset; the playlist and service are
	 * consulted only if preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.pelvario.chinesenew.yearsong.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			// A stored name that matches no constant makes valueOf throw IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.pelvario.chinesenew.yearsong.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Records the first fully visible row plus the playlist's playback state and current index in
	 * this activity's private preferences, separate from the shared mode file.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible the layout manager returns -1, which is stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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
	 * Expanding the refresh action view shows the spinner; when the menu is not built yet, the
	 * request is deferred and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			// The menu isn't ready yet; start the spinner once it is.
			refreshSpinning = true;
		}
	}

	/**
	 * Always clears the deferred flag, even if the menu was never built.
	 */
	void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Re-finds the seek bar on each call and enables it only when the service plays our list,
	 * filling in max, position, times and title and starting the one-second updater.
	 */
	void bindSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// Without a track the bar stays enabled at 0 and the times are not touched.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only after titleView was reset by playTrack or
					// onStop, so a receiver-set title is not overwritten.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					// Position and duration of -1 both display as "0:00".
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

					// Starts the self-reposting updater; it stops once the service is no longer
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service still plays our list;
						// the time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// A disabled bar stops user seeks while the service plays another list or is not
				// yet bound.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the manager to write the current playlist to the shared file; PLAYLIST_SAVED reports
	 * completion.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent(
				"com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.action.SAVE",
				null,
				this,
				Audio259619_PlaylistManager.class);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
				"Audio259619_playlist.json");
		// The manager reads the list from this static, so it is set before the service is started.
		Audio259619_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions are ignored; any other row is played.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id encodes the action and the item id is the list position, which
	 * onContextItemSelected reads back; entries appear only for a valid row.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info flow and is added only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setAsRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio259619_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the return from the WRITE_SETTINGS screen; the result code is ignored and the
	 * permission is re-checked directly.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// Response from our request for the WRITE_SETTINGS permission
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						requestStoragePermission(pendingRequestCode, pendingRingtoneType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the transport buttons and mode indicators; play, pause and stop need a known service,
	 * and nothing happens before it connects.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int itemId = v.getId();
			if (itemId == R.id.play) {
				if (audioService != null) {
					// Play always gives the service our list and resumes from the list's current
					// index.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					int position = 0;
					if (playlist != null) {
						position = playlist.getCurrentIndex();
					}

					intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", position);
					intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);

					startService(intent);

					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			} else if (itemId == R.id.pause) {
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent intent
							= new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (itemId == R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent
							= new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (itemId == R.id.prev) {
				// When the service plays our list, previous and next go through it; otherwise only
				// our list's cursor moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					String action = audioService.getPreviousAction();
					Intent intent
							= new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (itemId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					String action = audioService.getNextAction();
					Intent intent
							= new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (itemId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather
				// than the list's field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (itemId == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Reads the group id as the action and the item id as the list position; an id of -1 or an
	 * unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 share one flow: WRITE_SETTINGS first when missing, then the
				// storage permission, carrying the request code and row along.
				case 1: {
					handled = true;
					if (ringtoneEnabled) {
						// Below API 23 canWriteSettings is true, so the flow goes straight to the
						// storage step.
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2: {
					handled = true;
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3: {
					handled = true;
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				// Shares the track's text as plain text through the system chooser.
				case 4: {
					handled = true;
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String message = buildNowPlayingText(audioItem);
								// An item with neither title nor uri gets the listening_to text
								// built from the theme colour's name.
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											ColorUtils.getName(this, themeColor));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				// Group 6 only records the item and opens the progress dialog; onPrepareDialog
				// starts the actual fetch.
				case 6:
					handled = true;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							boolean indeterminate
									= track.type.isLive();

							pendingItem = track;
							showDialog(3);
						}
					}
					break;
				case 15: {
					handled = true;
					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
					playTrack(index);
					break;
				}
				// Groups 11 and 12 both download, differing only in the autoplay flag.
				case 11:
					// Download & Play
					handled = true;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							// Live streams and non-downloadable items are skipped without a
							// message.
							if (track.isDownloadable() && !track.type.isLive()) {
								// A bound cache service is called directly; otherwise an intent
								// carries the same uri and autoplay flag to it.
								if (audioCacheService != null) {
									audioCacheService.startDownload(track.uri, false, true);
								} else {
									Intent intent = new Intent(
											"com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);

									intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI",
											track.uri);
									intent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY",
											true);
									startService(intent);
								}
								String eventName = getEventName();
								String activityTitle = getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					// Download
					handled = true;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (track.isDownloadable() && !track.type.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(track.uri, false, false);
								} else {
									Intent intent = new Intent(
											"com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI",
											track.uri);
									intent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; with none the request is dropped.
				case 13:
					handled = true;
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the row.
				case 14: {
					handled = true;
					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
					playTrack(index);
					break;
				}
				// Groups 16 and 17 act only when the row is the current track of the list the
				// service is playing.
				case 16: {
					// Pause - only if it's the current track of the current list.
					handled = true;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							String action = audioService.getPauseAction();
							Intent intent
									= new Intent(action, null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					// Stop - only if it's the current track of the current list.
					handled = true;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							String action = audioService.getStopAction();
							Intent intent
									= new Intent(action, null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// Group 18 rewinds the current track in the service and clears the stored
				// progress; for any other row only the stored progress is cleared, which needs the
				// cache service.
				case 18: {
					// Reset playback position
					handled = true;
					if (audioService != null && playlist != null) {
						boolean refreshNeeded = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(
										index),
										0);
							}
							refreshNeeded = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(
										index),
										0);
								refreshNeeded = true;
							}
						}

						// Rows are redrawn only when something was reset.
						if (refreshNeeded) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Group 19 deletes the cached file directly or through an intent to the cache
				// service.
				case 19:
					// Delete the cached file
					handled = true;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(track.uri);
							} else {
								Intent intent = new Intent(
										"com.pelvario.chinesenew.yearsong.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI",
										track.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Wires the controls and list, restores dialog and menu state, then builds or requests the
	 * playlist, attaches ads and applies theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showingInfo = false;

		// Common tasks here
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio259619_activity_title);

		// The controls layout is inflated into the stub, and a failed inflate hides it.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			controlStub.setInflatedId(ViewStub.NO_ID);
			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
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

		ImageButton control = (ImageButton) findViewById(R.id.prev);
		if (control != null) {
			control.setOnClickListener(this);
		}

		control = (ImageButton) findViewById(R.id.next);
		if (control != null) {
			control.setOnClickListener(this);
		}

		control = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (control != null) {
			control.setOnClickListener(this);
		}

		control = (ImageButton) findViewById(R.id.indicator_repeat);
		if (control != null) {
			control.setOnClickListener(this);
		}

		// recyclerView is dereferenced without a check, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ColorUtils.getDefaultColor(this);
		}

		// Restores the state written by onSaveInstanceState, using the same keys.
		if (savedInstanceState != null) {
			showingInfo = showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A pending fetch also counts as showing info, and onPrepareDialog restarts it after
			// recreation.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInfo = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsRefresh = false;
		// When the manager is idle, an expandable list is loaded from file and shows the refresh
		// action; otherwise the list is built directly from the resource arrays.
		if (!Audio259619_PlaylistManager.isLoading(this)) {
			// Set or reset the icon for getting the latest playlist
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio259619_track_types,
					R.array.Audio259619_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// A max age of 86,400,000 ms is one day; with info showing, 0 is passed instead.
				loadPlaylist(!showingInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander
						= new Playlist.PlaylistExpander(this);
				expander.key = "Audio259619/playlist_740839_633959_259619";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Audio259619_track_files,
						R.array.Audio259619_track_titles,
						R.array.Audio259619_track_descriptions,
						R.array.Audio259619_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				setupPlaylistAdapter();
			}
		} else {
			// Already busy loading or expanding the playlist
			if (savedInstanceState == null) {
				// A fresh start while the manager is busy recomputes the flags that a restore
				// would otherwise supply.
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio259619_track_types,
						R.array.Audio259619_track_files);
			}

			// An expansion already under way shows the spinner now.
			if (Audio259619_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume rocker should control playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is recorded once at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch yet, so theme colours apply until onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 an indeterminate progress; other ids go to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder dlgBuilder
						= new android.support.v7.app.AlertDialog.Builder(this);
				// Both OK and cancel clear showingTrackInfo, so a recreated activity will not
				// reopen the dialog.
				dlgBuilder.setCancelable(true);
				dlgBuilder.setView(infoView);
				dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});

				dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				dialog = dlgBuilder.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog so the
				// next showDialog(3) builds it anew.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Keeps share pinned to the toolbar when enabled, and the refresh action only when needRefresh
	 * is set, replaying a deferred spinner.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any info fetch and drops the service reference and blinker after the superclass
	 * tears down.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		if (refreshBlinker != null) {
			refreshBlinker.stop();
		}
	}

	/**
	 * Handles refresh, share, mode selections, stop and go-to-current; anything unhandled goes to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			// Try again to load latest playlist
			handled = true;
			// The scroll row is saved before expanding so setupPlaylistAdapter can restore it.
			savePlaybackState();
			expandPlaylist();
			String eventName = getEventName();
			String activityTitle = getActivityTitleForAnalytics();
		} else if (itemId == R.id.share) {
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String songTitle = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title.
				if (songTitle != null && songTitle.length() > 0
						&& !songTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, songTitle);
				}

				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					// Remote tracks get their uri appended, as in buildNowPlayingText.
					if (item2.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += item2.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item2 = playlist.getCurrentItem();
				text = buildNowPlayingText(item2);
			}
			// With nothing else to share, the text falls back to the theme colour's name.
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ColorUtils.getName(this, themeColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.repeat_mode_off) {
			// Repeat changes from the menu apply only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves scroll and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills each section from the info fields and hides heading, rule and text when
	 * a field is empty; for dialog 3, starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView textView = (TextView) infoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (infoTitle != null && infoTitle.length() > 0) {
						textView.setText(infoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// The artist, album, year, stream and description blocks all follow the same
				// show-or-hide pattern.
				View header = infoView.findViewById(R.id.artist_heading);
				View lineView = infoView.findViewById(R.id.artist_line);
				textView = (TextView) infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(infoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = infoView.findViewById(R.id.album_heading);
				lineView = infoView.findViewById(R.id.album_line);
				textView = (TextView) infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = infoView.findViewById(R.id.year_heading);
				lineView = infoView.findViewById(R.id.year_line);
				textView = (TextView) infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(infoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = infoView.findViewById(R.id.shoutcast_heading);
				lineView = infoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = infoView.findViewById(R.id.description_heading);
				lineView = infoView.findViewById(R.id.description_line);
				textView = (TextView) infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll position is restored in a posted runnable because the text
						// must be laid out before scrollTo takes effect.
						final ScrollView scrollView = (ScrollView)
								infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once laid out
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// After recreation pendingItem comes from the saved state, so the fetch starts again
			// here.
			final AudioItem item = pendingItem;
			if (item != null) {
				boolean isStream = item.type.isLive();

				if (isStream) {
					// A live stream's metadata is fetched only when isNewBadHtml accepts its uri;
					// otherwise an empty result is shown at once.
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;

						// The loader's callback hands its result to showTrackInfo.
						AudioLoader task = new AudioLoader(new Audio259619LoadCallbackImpl(this, item));
						pendingTask = task;
						String[] uriArr = new String[1];
						String uri = item.uri;
						uriArr[0] = uri;
						task.execute(uriArr);
					} else {
						TrackInfo2 result = TrackInfo2.empty();

						showTrackInfo(item, result);
					}
				} else {
					pendingItem = item;

					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(AudioInfo info) {
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);

							// An empty tag title falls back to the playlist item's title.
							infoTitle = (info.title != null && info.title.length() > 0) ? info.title : item.title;
							infoAlbum = info.album;
							infoArtist = info.artist;
							infoYear = info.year;
							infoShoutcast = "";
							infoDescription = item.description;
							infoScrollY = 0;

							showingTrackInfo = true;
							showDialog(2);
						}
					};

					// Assets are opened through the AssetManager; other items go to FileInfoTask
					// with their uri.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						pendingTask = task;
						try {
							String innerUri = item.uri;

							// Assets are stored in the playlist's folder.
							String folder = playlist != null ? playlist.folder : null;
							String uri2 = folder;
							// Folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
							// folder uses the uri alone.
							if (uri2 == null || folder.equals("")) {
								uri2 = innerUri;
							} else {
								uri2 = uri2 + "/" + innerUri;
							}

							AssetFileDescriptor[] afdArray = new AssetFileDescriptor[1];
							afdArray[0] = getAssets().openFd(uri2);
							task.execute(afdArray);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						pendingTask = task;
						String[] uriArr = new String[1];
						String uri = item.uri;
						uriArr[0] = uri;
						task.execute(uriArr);
					}
				}
			} else if (handler != null) {
				// With no item to fetch, the progress dialog is removed.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem submenuItem;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					submenuItem = submenu.findItem(R.id.shuffle_mode_off);
				} else {
					submenuItem = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				MenuItem submenuItem = null;
				// Unknown repeat modes are shown as OFF.
				switch (mode) {
					case ALL_TRACKS:
						submenuItem = submenu.findItem(R.id.repeat_mode_all);
						break;
					case ONE_TRACK:
						submenuItem = submenu.findItem(R.id.repeat_mode_single);
						break;
					case OFF:
					default:
						submenuItem = submenu.findItem(R.id.repeat_mode_off);
				}
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
	                                       int[] results) {
		switch (requestCode) {
			// Codes 1 to 3 come from requestStoragePermission; an empty results array counts as
			// denial.
			case 1:
				// Ringtone request
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// Notification request
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// Alarm request
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
		}

		// The pending request is cleared whatever the outcome.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Try to get playlist if we were expanding or saving it
		if (playlistExpandable) {
			AdManager.refresh();
			// On return, an expandable list polls the manager: EXPANDED runs expandPlaylist again
			// and SAVED reloads the file with a one-day max age.
			PlaylistStatus status =
					Audio259619_PlaylistManager.getStatus(this);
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
		// we are retaining the instance
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back; the info dialog's scroll position is taken from
	 * the live view.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving the pending item lets onPrepareDialog restart the fetch after recreation.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds to AudioService once, registers the three receivers if absent
	 * and refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			// START is the action used for the initial bind; the service then connects through
			// playerConnection.
			String action
					= "com.pelvario.chinesenew.yearsong.audio.action.START";
			Intent intent = new Intent(action, null, this, AudioService.class);
			intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Setup BroadcastReceiver using an IntentFilter
		if (audioReceiver == null) {
			// Registered here and removed in onStop, so the screen reacts to service broadcasts
			// only while started.
			String action = "com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED";
			IntentFilter intentFilter = new IntentFilter(action);
			action = "com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED";
			intentFilter.addAction(action);
			action = "com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED";
			intentFilter.addAction(action);

			intentFilter.addAction("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED");

			action = "com.pelvario.chinesenew.yearsong.broadcast.ERROR";
			intentFilter.addAction(action);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			String action = "com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET";
			IntentFilter intentFilter = new IntentFilter(action);
			action = "com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR";
			intentFilter.addAction(action);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			String action = "com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter intentFilter = new IntentFilter(action);

			action = "com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			intentFilter.addAction(action);

			action = "com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.broadcast.PLAYLIST_SAVED";
			intentFilter.addAction(action);

			action = "com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			intentFilter.addAction(action);

			action = "com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.broadcast.ERROR";
			intentFilter.addAction(action);

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Usually runs before the connection exists, which leaves the bar disabled until
		// onServiceConnected calls it again.
		bindSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// It's time to save, unless a save is already in progress.
		if (playlistExpandable) {
			// An expandable list is saved on every stop unless the manager is already saving.
			if (!Audio259619_PlaylistManager.isSaving(this)) {
				savePlaylistToFile();
			}
		}

		// Cancels any running cache check so it does not touch the list after stop.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the service
		if (serviceBound || serviceStarted) {
			// Also unbinds when a bind was only requested, matching the serviceStarted flag set in
			// onStart and playTrack.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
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

		// Dropping cached views forces fresh lookups on the next start.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally empty.
	}

	/**
	 * A vibrant colour other than -1 paints the control bar; the accent colour then retints the
	 * controls, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(
					R.id.music_controls);

			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(accentColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Always reports false.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		boolean handled = false;
		return handled;
	}

	/**
	 * Class to manage status of player service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service plays our list; state changes update the
		 * buttons, blinker, seek bar and title, then redraw the rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra(
							"com.pelvario.chinesenew.yearsong.extra.STATE");
					int type = intent.getIntExtra(
							"com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
					// valueOf expects one of the PlaybackState names.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (refreshBlinker != null && currentTimeView != null) {
								refreshBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// On stop the title is blanked, but the no_track placeholder is left in
						// place.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (refreshBlinker != null && currentTimeView != null) {
								refreshBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(
									R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Playing rebinds the seek bar, which restarts the one-second updater.
						case Playing:
							bindSeekBar();
							updatePlayPauseButtons(true);
							if (refreshBlinker != null && currentTimeView != null) {
								refreshBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused starts blinking the current time.
						case Paused:
							updatePlayPauseButtons(false);
							if (refreshBlinker != null) {
								refreshBlinker.start();
							}
							break;
					}

					// Redrawing lets rows reflect the new state of the current track.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.pelvario.chinesenew.yearsong.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra(
							"com.pelvario.chinesenew.yearsong.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder; while stopped, any
					// non-placeholder title is blanked instead.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}

					setTrackTitle(text);
				} else if ("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.pelvario.chinesenew.yearsong.broadcast.ERROR".equals(action)) {
					// Errors replace the title with the service's message.
					String text = intent.getStringExtra(
							"com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	/**
	 * Checks the cache state of each playlist item in the background.
	 */
	final class CacheStateTask
			extends AsyncTask {
		/**
		 * The activity whose playlist and services are checked; it must be set before the task
		 * runs.
		 */
		Audio259619 activity;

		@Override
		protected final Object doInBackground(Object[] uriArr) {
			boolean anyChanges = false;
			if (activity.playlist != null
					&& activity.audioCacheService != null) {
				// With caching disallowed, every downloaded record fails the check below and is
				// marked not downloaded.
				boolean fileCheckEnabled
						= CachePolicy.isCachingAllowed();

				boolean autoDownloadEnabled
						= CachePolicy.isAutoDownloadEnabled();

				// With a bound player, isCurrentTrack means the service plays this list, and
				// currentTrack is then its item, otherwise AudioItem.empty().
				if (activity.audioService != null) {
					boolean isCurrentTrack
							= activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());

					AudioItem currentTrack = isCurrentTrack
							? activity.audioService
							.getCurrentItem()
							: AudioItem.empty();

					int listLength = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int index = 0;
					     index < listLength
							     && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(
								index);
						if (item != null) {
							String itemUri = item.uri;
							boolean isItemCurrentTrack
									= item.isSameTrack(currentTrack);

							if (activity.audioCacheService
									.contains(itemUri)) {
								CacheItem record
										= activity.audioCacheService
										.getItem(itemUri);

								if (record.downloaded) {
									boolean validCache = fileCheckEnabled
											&& isCachedFileValid(activity, itemUri);
									if (!validCache) {
										activity.audioCacheService
												.setDownloaded(itemUri, false);
										anyChanges = true;
									}
								}

								CacheItem.CacheState cacheStatus = record.state;
								// A QUEUED record starts downloading only when auto-download is on
								// and the item is downloadable and not live.
								if (autoDownloadEnabled
										&& cacheStatus
										== CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.startDownload(
												item.uri, false, false);
									}
								} else if (cacheStatus == CacheItem.CacheState.PLAYING
										|| cacheStatus == CacheItem.CacheState.STREAMING) {
									// A record still marked playing or streaming that is not the
									// current track is reset to STOPPED.
									if (!isCurrentTrack
											|| !isItemCurrentTrack) {
										// This item was playing or streaming at
										// one time but isn't now.
										activity.audioCacheService
												.setStatus(itemUri,
														CacheItem.CacheState.STOPPED);
										anyChanges = true;
									}
								}
							}

							// The current track's status is written on every pass while playing or
							// paused, so the list redraws each run in that case.
							if (isCurrentTrack && isItemCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(
												itemUri,
												CacheItem.CacheState.STREAMING);
										anyChanges = true;
									} else {
										activity.audioCacheService.setStatus(
												itemUri,
												CacheItem.CacheState.PLAYING);
										anyChanges = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(
											itemUri,
											CacheItem.CacheState.PAUSED);
									anyChanges = true;
								}
							}
						}
					}
				} else {
					// Without a player only the downloaded-file check runs.
					int listLength = activity.playlist.size();
					for (int index = 0;
					     index < listLength
							     && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(
								index);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.audioCacheService.contains(itemUri)) {
								CacheItem record =
										activity.audioCacheService
												.getItem(itemUri);
								if (record.downloaded) {
									boolean validCache = fileCheckEnabled
											&& isCachedFileValid(activity, itemUri);

									if (!validCache) {
										activity.audioCacheService.setDownloaded(
												itemUri, false);
										anyChanges = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(anyChanges);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed
					= (Boolean) result;

			// The rows are redrawn only for a completed run that changed something.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter =
							activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Class to manage status of cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * onReceive has an empty body, so every intent delivered here is dropped.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Class to manage status of playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Installs playlists the manager loaded or expanded, starts expansion when loading fails,
		 * and stops the spinner on expansion errors.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Only hand the new list to a service that has no list or is
				// playing our current one.
				boolean copyToService =
						!(audioService == null
								|| (audioService.getPlaylist() != null
								&& !audioService.getPlaylist().isSamePlaylist(playlist)));

				// Saved modes are reapplied because the file's list may carry other modes.
				// copyToService is decided before playlist is replaced: false when the service is
				// unknown or on another list, true when it has no list or our old one.
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist listFromManager
						= Audio259619_PlaylistManager.getCurrentPlaylist();

				if (listFromManager != null) {
					playlist = listFromManager;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					// Now combine with our list from the service
					syncServicePlaylist(playlist);

					setupPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The adopted list is written back to the file.
					savePlaylistToFile();

					if (copyToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Tell the UI to refresh
					bindSeekBar();

					// A paused service on our list restarts the blinker.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (refreshBlinker != null) {
								refreshBlinker.start();
							}
						}
					}
				}
			} else if ("com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// The refresh action was successful.
				// Apply the newly loaded playlist to our service.
				boolean copyToService =
						!(audioService == null
								|| (audioService.getPlaylist() != null
								&& !audioService.getPlaylist().isSamePlaylist(playlist)));

				// Same adoption as for a loaded list, without saving, because the expand request
				// asked the manager to save.
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist listFromManager = Audio259619_PlaylistManager.getCurrentPlaylist();

				if (listFromManager != null) {
					playlist = listFromManager;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					// Now combine with our list from the service
					syncServicePlaylist(playlist);

					setupPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (copyToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR_EXPANDING is acted on, by stopping the spinner.
				String statusString
						= intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * Class to manage status of set ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both RINGTONE_SET and ERROR are matched but nothing is done for either.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
}
