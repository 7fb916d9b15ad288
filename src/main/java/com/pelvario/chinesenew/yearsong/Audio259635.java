/*
 * An Android screen that lists a fixed set of audio tracks, controls playback through a bound
 * AudioService, and offers actions for each track: set it as ringtone, notification or alarm
 * sound, share it, show track info, or manage cached downloads. onCreate builds the Playlist
 * straight from resource arrays, or asks Audio259635_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver installs the result. onStart binds the service and registers receivers,
 * and onStop saves, unbinds and unregisters them. The screen playlist and the service playlist are
 * reconciled on connect and whenever a new playlist arrives, and isPlayingPlaylist decides whether
 * the controls reflect the service's state.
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

/**
 * Receives view clicks, list row clicks and context menu creation from AudioListAdapter;
 * refreshList passes this activity to the adapter in all three roles.
 */
public class Audio259635 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean sEnabled = true;
	/**
	 * Shared by every instance of the screen and used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	final private static int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private int toolbarColor;
	private String statusText;

	/**
	 * Null until audioConnection reports the bound service, and set back to null in onDestroy, so
	 * every use is null-checked or guarded by isPlayingPlaylist.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set when cacheConnection connects; download, delete and restart actions use it directly when
	 * present and otherwise send intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheStatusTask cacheStatusTask;

	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, carried through the saved state and applied in
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;

	/**
	 * The track info strings are filled by showTrackInfo, saved in onSaveInstanceState, restored
	 * in onCreate and rendered by onPrepareDialog; a null or empty value hides that section of the
	 * dialog.
	 */
	String  trackInfoTitle;
	String  trackInfoAlbum;
	String  trackInfoArtist;
	String  trackInfoYear;
	String  trackInfoShoutcast;
	String  trackInfoDescription;

	/**
	 * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO) so
	 * that onPrepareDialog knows what to load, and it is saved as a parcelable so a recreated
	 * screen can continue the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live item's URI by isNewHtml; on a match the network fetch is skipped and
	 * empty info is shown. Declared volatile so that a write from one thread is seen by others.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need Audio259635_PlaylistManager to expand them. It selects
	 * the load path in onCreate and gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList or service connection starts track 0 and then clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean resumePending;
	private boolean retaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action from the options menu, or null before onCreateOptionsMenu runs or when
	 * the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation was asked for before refreshItem existed;
	 * onCreateOptionsMenu starts it then. It is also carried through saved state.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; both of its dismiss paths clear it,
	 * and it is saved so the dialog can be shown again after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen displays. It may be replaced by the service's object when both
	 * describe the same playlist, or by a playlist that the manager has just loaded or expanded.
	 */
	private Playlist playlist;
	private CacheLoader cache;

	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A value of -1 means not resolved yet; onCreate fills it from ColorUtils.getDefaultColor. It
	 * supplies the name used in share text when no track text is available.
	 */
	int themeColor = -1;
	/**
	 * Together with pendingIndex, holds a set-as-sound request across the permission screens. The
	 * type is the context menu group (1 ringtone, 2 notification, 3 alarm), the index is the track
	 * position, and -1 means no request.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Replaced by applyToolbarColors in onCreate. The active color tints the controls and the
	 * indicators whose mode is on; the inactive color tints indicators whose mode is off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBinding is raised before bindService and serviceBound once connected, so that onStart
	 * never binds twice. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * The visibility to apply to the current time text on the next blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts onto the looper of the main thread; the dialog
	 * changes that task callbacks request run through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured when onCreate runs.
	 */
	private int lastRotation = -1;

	private static String getEventKey()
	{
		// Returns "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is appended.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Fixed switches for this screen: progress display on, verbose logging off, now-playing text
	 * on, auto start off.
	 */
	private static boolean progressEnabled()
	{
		return true;
	}

	private static boolean verboseLogging()
	{
		return false;
	}

	private static boolean nowPlayingEnabled()
	{
		return true;
	}

	/**
	 * Passed to audioService.setAutoPlay when the service connects, so the service is told not to
	 * begin playback on its own.
	 */
	private static boolean autoStartEnabled()
	{
		return false;
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service is bound and its playlist is the same playlist as this
		// screen's; seek, play/pause display, prev/next and every service broadcast depend on it.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasPhoneService()
	{
		// It matters only if the device does not have any phone capabilities at all.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; false is returned only for
		// PHONE_TYPE_NONE. This hides the ringtone menu entry and blocks setting a ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager service to load the saved playlist JSON. The outcome arrives as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in PlaylistManagerReceiver. A
		// max age of 0 is passed after a recreation that had track info in progress, and 86400000
		// ms, one day, otherwise.
		Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.action.LOAD", null, this, Audio259635_PlaylistManager.class);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259635_playlist.json");
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void startRefreshAnimation()
	{
		// onCreateOptionMenu() might not have been called yet. If so, hold on to the
		// fact that it's desired, so that it can be started when onCreateOptionsMenu() is called.
		if (refreshItem != null)
		{
			// Expanding the refresh action view shows its progress state; collapseActionView in
			// stopRefreshAnimation ends it.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		// Clearing the flag here also keeps a menu created later from restarting the animation.
		progressPending = false;
	}

	private void setCurrentTime(String time)
	{
		// The view is looked up lazily and cached, because these setters can run before the
		// controls are found or after onStop.
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null)
		{
			totalTimeText.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is missing, so onSaveInstanceState can keep it
		// and AudioServiceReceiver can compare it with the no_track text.
		statusText = title;

		if (trackTitleText == null)
		{
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleText != null)
		{
			trackTitleText.setText(title);
		}
	}

	private void savePlaylistState()
	{
		// The playlist goes into the manager's static slot before the SAVE intent is sent; the
		// intent itself carries only the file name.
		Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.action.SAVE", null, this, Audio259635_PlaylistManager.class);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259635_playlist.json");
		Audio259635_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// Records the first fully visible row; NO_POSITION, for example with an empty list,
			// becomes 0. refreshList reads "listIndex" back to restore the scroll position.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// The playback state name and current index are written only when a
						// playlist exists; nothing at all is written while layoutManager is null.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings()
	{
		// Check if the user has allowed us to write to settings.
		// It can be allowed or denied in Special Access | Modify System Settings.

		boolean allowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Before Android 6 the permission is granted at install, so the result stays true.
			allowed = Settings.System.canWrite(this);
		}

		return allowed;
	}

	/**
	 * Applies a repeat mode in four places: the service, the screen playlist, the indicator icon
	 * and the shared preferences. A toast follows only when the message is non-empty; menu
	 * selections pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Playlist.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		// UI.
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Shared preferences.
		SharedPreferences sharedPreferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// User feedback.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		// Try to read the value from shared preferences.
		SharedPreferences sharedPreferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			// Preferences win. With nothing stored, the default "OFF" is parsed to OFF. The
			// playlist and service fallbacks below are reached only when no preferences object is
			// returned. valueOf throws for a stored name that is not a RepeatMode constant.
			String name = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Applies a shuffle mode to the screen playlist and to the service playlist, updates the icon,
	 * stores the mode in preferences and optionally shows a toast; turning shuffle on reshuffles.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Playlist.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist p = null;
		if (audioService != null)
		{
			p = audioService.getPlaylist();
		}

		// Same playlist.
		if (p != null)
		{
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean sameTracks = false;
				if (playlist != null)
				{
					// The service playlist is reshuffled only when hasSameTracks reports that its
					// tracks differ from the screen playlist's.
					sameTracks = p.hasSameTracks(playlist);
				}
				if (!sameTracks)
				{
					p.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Shared preferences.
		SharedPreferences sharedPreferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// User feedback.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		// Try to read the value from shared preferences.
		SharedPreferences sharedPreferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			// With no stored value, the default "SEQUENTIAL" is parsed; an unknown stored name
			// makes valueOf throw.
			String name = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void updateModeIcons()
	{
		// Both modes are read through the getters, so the stored preferences decide the icons
		// rather than the playlist fields.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Selects a track and asks the service to play it. Nothing reaches the service when the
	 * service is null or the adapter has no item at the index, though the playlist's current index
	 * has already moved.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(index);
		if (item != null && audioService != null)
		{
			// Set the current playlist for the player.
			audioService.setPlaylist(playlist);
			// Auto play is turned off so that only the explicit play intent below starts playback.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached view makes updateSeekBar set the track title again from the
			// service's now-playing text.
			trackTitleText = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				// Binds with the same play intent; onServiceConnected then runs updateSeekBar, so
				// it is called directly only when already bound.
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				// Service is already bound.
				updateSeekBar();
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call, because onStop clears it. The bar is enabled only
	 * while the service plays this screen's playlist. Its maximum is the track duration, a
	 * position of -1 is shown as 0:00, and while playing it schedules progressUpdater one second
	 * later.
	 */
	void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService == null) || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleText == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position == -1)
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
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
				});

				// Runs once the bar is set up, so the play/pause buttons match the service state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Zeros the seek bar and time text, for example when a Stopped broadcast arrives.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Refreshes position and time text, then posts itself again after 1000 ms while the service is
	 * playing. The chain ends once playback stops, the service is gone, or onStop has cleared
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position == -1)
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					verboseLogging();
				}
			}
		}
	};

	/**
	 * On connect, takes the service out of the ServiceBinder and reconciles playlists. A service
	 * with no or an empty playlist receives this one. A service holding the same playlist gives
	 * this screen its object, which is passed to the adapter. A different playlist is left as it
	 * is. A paused service starts the blinking, and a pending resume plays track 0.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is expected to be this app's ServiceBinder; the cast fails for any other
			// binder.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;

			updateSeekBar();
			verboseLogging();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// If background service is not playing the proper playlist, give it this one.
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(autoStartEnabled());
				}
				else
				{
					if (playlist.isSamePlaylist(p))
					{
						// Keep the same object because it has the state of the user interface elements.
						playlist = p;

						audioService.startIndex = 0;
						audioService.setAutoPlay(autoStartEnabled());
						autoStartEnabled();

						// Pass the background service playlist to the UI to adjust.
						AudioListAdapter audioArrayAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audioArrayAdapter != null)
						{
							audioArrayAdapter.setPlaylist(p);
						}
					}
				}

				autoStartEnabled();

				if (resumePending)
				{
					playTrack(0);

					// Reset the flag.
					resumePending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Tracks the cache service binding. On connect it asks for the "Audio259635_cache.dat" cache
	 * file; on disconnect it drops the binding flag and the cache field.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;

			// Request a file for the cache.
			audioCacheService.requestCache("Audio259635_cache.dat");
			autoStartEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;

			cache = null;
			autoStartEnabled();
		}
	};

	/**
	 * Each tick alternates the current time text between visible and invisible; blinkVisible holds
	 * the state for the next tick. A paused service starts it; Playing, Preparing and Stopped end
	 * it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeText != null)
			{
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			// After the timer stops, the text is forced visible so it does not stay hidden on an
			// invisible tick.
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone needs a phone. Each failed check shows a long
	 * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int index, int sound)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(sound)), Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item == null)
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(sound)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && sound == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE", sound);

						startService(intent);
					}
				}
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the parts present. For example, title "T", artist
	 * "A", album "B" gives "T (A, B)", and "T" with only album "B" gives "T (B)". Without a title
	 * the URL is used. A non-empty result is wrapped in R.string.listening_to.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Display "title", or "title (artist, album, year)" with the available parts.
				if (!hasArtist && !hasAlbum && !hasYear)
				{
					nowPlaying = title;
				}
				else
				{
					nowPlaying = title + " (";
					if (hasArtist)
					{
						nowPlaying += artist;
						if (hasAlbum)
						{
							nowPlaying += ", " + album;
						}
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						nowPlaying += album;
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				// Remote items get their URI appended after a space, so title "T" with artist "A"
				// on a remote item with URI U gives "T (A) U".
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			}
			else
			{
				// No title. Display the file or stream name.
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}

		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value; callers pass
	 * only the three constants handled here.
	 */
	private String getTypeName(int type)
	{
		String typeName;
		switch (type)
		{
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

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onChoice, DialogInterface.OnCancelListener onCancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// One listener serves both buttons and tells them apart by the button constant it
		// receives.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onChoice)
				.setNegativeButton(android.R.string.cancel, onChoice)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * Stores the request, then explains why the system settings permission is needed. OK opens the
	 * system screen for this package with request code 50, which onActivityResult continues; No,
	 * Back or any other choice clears the request.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		// Keep track of the user's request.
		pendingType = type;
		pendingIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onChoice = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface di, int clicked)
			{
				switch (clicked)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						// User selected No.
						pendingType = -1;
						pendingIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						// User selected Yes.
						Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						permissionIntent.setData(Uri.parse("package:com.pelvario.chinesenew.yearsong"));
						startActivityForResult(permissionIntent, 50);
						break;

					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				// User pressed the Back button.
				pendingType = -1;
				pendingIndex = -1;
			}
		};

		showPermissionDialog(message, onChoice, onCancel);
	}

	/**
	 * Second step of setting a sound. Without storage permission it either shows a rationale
	 * dialog whose OK asks for the permission, or asks directly, with the group number as request
	 * code for onRequestPermissionsResult. With permission it sets the sound at once and clears
	 * the request.
	 */
	private void requestStoragePermission(int type, int index)
	{
		// Save the user's request.
		pendingType = type;
		pendingIndex = index;

		// The user might have granted or denied permission to write to storage.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				DialogInterface.OnClickListener onChoice = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int selected)
					{
						switch (selected)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								// User selected No.
								pendingType = -1;
								pendingIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// User selected Yes.
								ActivityCompat.requestPermissions(Audio259635.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
								break;

							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// User pressed the Back button.
						pendingType = -1;
						pendingIndex = -1;
					}
				};

				// Show a dialog describing why the permission is needed.
				showPermissionDialog(getString(R.string.file_save_permission_request), onChoice, onCancel);
			}
			else
			{
				// Go ahead and request the permission.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		}
		else
		{
			// Already have permission. Save the sound.
			// Request types are the context menu groups: 1 ringtone, 2 notification, 3 alarm.
			switch (type)
			{
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Reset the pending request.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// A single Toast is reused, so quick mode changes replace the text rather than queue
			// more toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			// SHUFFLE keeps whatever drawable is set and only switches to the active tint; every
			// other mode resets the drawable and uses the inactive tint.
			switch (mode)
			{
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					// Use a different color.
					ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			// ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS take the
			// active tint, and OFF and unknown modes take the inactive one.
			switch (mode)
			{
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

					// Use a different color.
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					// Use a different color.
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Exactly one of the play and pause buttons is shown. Pause appears only if the service is
		// playing this screen's playlist; when another playlist is playing, play stays visible.
		boolean trulyPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (trulyPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (trulyPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFileAvailable(String url)
	{
		// Needs a bound cache service and a non-empty URL, and then checks that the file at the
		// cache service's path exists.
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getPath(url)).exists();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Start playback of the current playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Plays from the screen playlist's current index, or 0 without a playlist; the
					// player type extra is 0.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TRACK_INDEX", index);
					intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// Pause the playlist.
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				// Stop the playlist.
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist it moves tracks itself; otherwise only the
				// screen playlist's cursor moves and the list redraws to show it.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each press cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
				// to OFF, with a toast each time.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards just hands it the current playlist. It then
	 * restores the saved scroll row and handles a pending resume.
	 */
	void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio259635));
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					// Update the data for the adapter.
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll to the last viewed position.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			if (resumePending && playlist != null && audioService != null)
			{
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

				// If the service has not started, start it.
				// Do not forcibly start the service if it is paused on the same playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrack(0);
				}

				// Reset the flag.
				resumePending = false;
			}
		}
	}

	/**
	 * Fills the info fields from the item and the fetched result. With a title "Song" and a stream
	 * title "Live", the title becomes "Song", two line separators, then "Live". A nonzero status
	 * reads as online, and listener counts and bitrate are joined line by line. Artist, album and
	 * year are cleared, so their dialog sections stay hidden.
	 */
	private void showTrackInfo(AudioItem item, TrackInfo2 result)
	{
		// Prepare the information.
		if (result != null && result != TrackInfo2.empty())
		{
			// Compared by reference: only the shared TrackInfo2.empty() instance counts as empty.
			String separator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + separator + separator + result.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			String status = result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			String listeners = getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
			String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
			String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
			String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));

			trackInfoShoutcast = status + separator + listeners + separator + peakListeners + separator + maxListeners + separator + bitrate;
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfoAsync(final AudioItem item, final TrackInfo2 result)
	{
		// The fetch counts as finished as soon as this is called; the dialog swap itself is posted
		// so that it runs on the handler's main thread.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog is shown, and the
					// scroll resets to the top for the new content.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets up controls and list, restores saved dialog and menu state, and then decides how the
	 * playlist arrives: loaded by the manager, built here from resources, or left to a load that
	 * is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio259635_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			viewStub.setInflatedId(ViewStub.NO_ID);

			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not alter the RecyclerView's own size, which lets it skip a full layout
		// pass on data changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = ColorUtils.getDefaultColor(this);
		}

		boolean screenOrientationChanged = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when track info was being fetched or shown before recreation; the playlist is
			// then loaded with a max age of 0 instead of one day.
			screenOrientationChanged = pendingItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Adjust the status text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		resumePending = false;

		// While the manager is already loading or expanding, no second load starts. The activity only
		// reflects the flags and the running animation.
		if (!Audio259635_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio259635_track_types, R.array.Audio259635_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !screenOrientationChanged ? 86400000L : 0L);
			}
			else
			{
				// Create the playlist now that the resources are available to do so.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio259635/playlist_740839_633959_259635";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio259635_track_files, R.array.Audio259635_track_titles, R.array.Audio259635_track_descriptions, R.array.Audio259635_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}
		}
		else
		{
			// With no saved state the flags are recomputed from resources; otherwise the flags
			// restored above stay.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio259635_track_types, R.array.Audio259635_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio259635_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// Permission is checked directly, whatever resultCode is. When the request is still
			// pending, it moves on to the storage permission step.
			if (canWriteSettings())
			{
				// The user has granted permission to write to system settings.
				// If there was a request for a file permission, enter its flow now.
				if (pendingType != -1 && pendingIndex != -1)
				{
					requestStoragePermission(pendingType, pendingIndex);
				}
			}
			else
			{
				// These fields are not going to be needed now.
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch color, and the controls keep their background; textColor is passed on
		// either way.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * Picks the active color from textColor, or from the toolbar theme style when textColor is -1.
	 * When the toolbar_theme attribute resolves to 0, the previous activeColor stays. The inactive
	 * color is a secondary blend of the active one. Both are then applied to the controls.
	 */
	private void applyToolbarColors(int textColor)
	{
		// Get the colors to use in subsequent steps.
		if (textColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				activeColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId));
			}
		}
		else
		{
			activeColor = textColor;
		}

		inactiveColor = activeColor;

		// Use the blended color if it's available.
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), activeColor);
		}

		ImageView iv;

		iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated with no parent, because the AlertDialog supplies the container through
				// setView.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int i)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				// Indeterminate because the fetch reports no progress. Cancelling it cancels the
				// task with interruption allowed and removes the dialog, so the next showDialog
				// builds and prepares a fresh one.
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							// Stop the download.
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * False for null, or for the same string as lastBadHtml; a live item's URI passes only when it
	 * differs.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Runs only while the flag says the dialog is meant to be visible and the view exists;
			// otherwise the dialog keeps its previous content.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Don't show text that is null or blank.
				// Every piece of text has a heading and a line. Make them all disappear if the text is blank.

				// Title:
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						tv.setText(trackInfoTitle);
					}
					else
					{
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist:

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// Album:

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// Year:

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// Shoutcast:

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// Description:

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									// Posted so the scroll applies after the dialog has laid out
									// its text; scrolling earlier would be clamped to an empty
									// range.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Starts the fetch that fits the item. Live items with a new URI use AudioLoader and
			// others get empty info. Assets use AssetTrackInfoTask on a file descriptor, and
			// anything else uses FileInfoTask on the URI. trackInfoTask keeps a handle for
			// cancelling.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLive())
				{
					if (isNewHtml(item.uri))
					{
						// Set this here in order to preserve it across screen orientation changes.
						pendingItem = item;

						AudioLoader loader = new AudioLoader(new Audio259635LoadCallbackImpl(this, item));
						trackInfoTask = loader;
						loader.execute(new String[]{item.uri});
					}
					else
					{
						// The user has already found out that it cannot be located.
						showTrackInfoAsync(item, TrackInfo2.empty());
					}
				}
				else
				{
					pendingItem = item;

					Audio259635TrackInfoReadyListener callback = new Audio259635TrackInfoReadyListener(this, item);

					if (item.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;

						try
						{
							String assetFileName = item.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							// The folder prefixes the asset name when it is non-empty: folder
							// "sounds" with "a.mp3" opens "sounds/a.mp3", and a null or empty
							// folder opens "a.mp3".
							String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + assetFileName : assetFileName;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO); showTrackInfo(item, TrackInfo2.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						FileInfoTask fileInfoTask = new FileInfoTask(callback);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Builds the menu for a row. The group id selects the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share), and the item id carries the row position that
	 * onContextItemSelected uses as the track index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				// Display the name of the currently-selected item.
				menu.setHeaderTitle(item.title);

				// Add the option to show track info.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				// Set the generic context menu title.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index >= 0)
		{
			playTrack(index);

			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Dispatches on the group id. The item id is the track position, and -1 passes the item to the
	 * base class. Groups 1 to 3 first make sure settings can be written and then go through the
	 * storage permission flow.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean processed;

		int itemId = item.getItemId();
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneEnabled)
					{
						// On Android 6 and up, permission to write to settings is needed before the sound can be set.
						if (canWriteSettings())
						{
							// Already has permission to write to settings. Able to write to files?
							requestStoragePermission(1, itemId);
							break;
						}

						// Ask the user for permission to write to settings.
						requestWriteSettingsPermission(1, itemId);
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2, itemId);
							break;
						}

						requestWriteSettingsPermission(2, itemId);
					}
					break;

				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3, itemId);
							break;
						}

						requestWriteSettingsPermission(3, itemId);
					}
					break;

				case 4:
					if (shareEnabled)
					{
						// Share the currently-selected item.
						Intent intent;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(itemId);
							if (selectedItem != null)
							{
								// An item with no title or URI yields empty text, so the theme
								// color's name fills the share text instead.
								String nowPlayingText = getNowPlayingText(selectedItem);
								if (nowPlayingText.length() == 0)
								{
									nowPlayingText = getString(R.string.listening_to, ColorUtils.getName(this, themeColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case 6:
					// Show track information.
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null)
						{
							selectedItem.type.isLive();

							// Setting pendingItem before showDialog lets onPrepareDialog start the
							// matching fetch.
							pendingItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case 11:
					// Download and play.
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive())
						{
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD intent carries the URI and the autoplay flag, true here
							// and false in group 12.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(selectedItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					// Download for playing later.
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(selectedItem.uri, false, false);
								break;
							}

							Intent intent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;

				case 13:
					// Cancel download.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;

				case 14:
				{
					playTrack(itemId);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}

				case 15:
				{
					playTrack(itemId);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}

				case 16:
					// Pause the selected track if it's the current one.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:
					// Stop the selected track if it's the current one.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18:
					// Restart the selected track.
					if (audioService != null && playlist != null)
					{
						boolean needsRefresh;

						// The current track is sought to 0 and its cached progress reset. For
						// another row only the cached progress is reset, which needs the cache
						// service. The list redraws whenever anything changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							// Just restart the current track.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}

							needsRefresh = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							needsRefresh = true;
						}
						else
						{
							needsRefresh = false;
						}

						if (needsRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// Delete cached file.
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null)
						{
							// A bound cache service deletes directly; otherwise a DELETE intent
							// carries the URI.
							if (audioCacheService != null)
							{
								// There is a binding.
								audioCacheService.deleteCachedFile(selectedItem.uri);
								break;
							}

							// There is not a binding.
							Intent intent = new Intent("com.pelvario.chinesenew.yearsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
					break;

				default:
					// Unknown groups return the base result directly, without reaching the
					// processed flag.
					return super.onContextItemSelected(item);
			}

			processed = true;
		}
		else
		{
			processed = super.onContextItemSelected(item);
		}

		return processed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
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
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a pending animation starts
		// once the item exists; otherwise the item is removed.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// It might have been requested before onCreateOptionsMenu() has executed.
			if (progressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Remove the item explicitly to prevent Android from restoring it after a screen orientation change.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base overload receives the inflater and menu along with false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio items that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the nested shuffle mode.
		MenuItem nestedMenuItem = menu.findItem(R.id.shuffle_mode);
		if (nestedMenuItem != null)
		{
			SubMenu subMenu = nestedMenuItem.getSubMenu();
			if (subMenu != null)
			{
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				nestedMenuItem = subMenu.findItem(id);
				if (nestedMenuItem != null)
				{
					nestedMenuItem.setChecked(true);
				}
			}
		}

		// Set the nested repeat mode.
		nestedMenuItem = menu.findItem(R.id.repeat_mode);
		if (nestedMenuItem != null)
		{
			SubMenu subMenu = nestedMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int id;
				switch (repeatMode)
				{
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

				nestedMenuItem = subMenu.findItem(id);
				if (nestedMenuItem != null)
				{
					nestedMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from requestStoragePermission and use the stored pendingIndex. On denial
	 * nothing is set, and the request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes are the context menu groups: 1 ringtone, 2 notification, 3 alarm.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset the pending request.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancelled with interruption allowed, so a running fetch does not deliver into the
		// destroyed screen.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;

		audioService = null;
		blinkTimer.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding so that refreshList can return to it
				// when the expanded playlist arrives.
				savePreferences();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				processed = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			case R.id.share:
			{
				String nowPlayingText = "";
				// Share text comes from the service's now-playing text unless that is the no_track
				// text, with a remote item's URI appended. Without a track it is built from the
				// screen playlist's current item, and the theme color name is the last fallback.
				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, trackName);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, ColorUtils.getName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				processed = true;
				break;
			}

			case R.id.shuffle_mode_off:
				// The shuffle entries leave processed false, so the base onOptionsItemSelected
				// runs for them as well.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				processed = true;
				break;

			default:
				break;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the manager to expand the tracks from the resource array ids and to save them
	 * afterwards. The manager's slot first receives a fresh playlist built with the stored modes
	 * and no tracks added. PLAYLIST_EXPANDED, or ERROR_EXPANDING, later stops the refresh
	 * animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio259635_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio259635/playlist_740839_633959_259635";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio259635_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio259635_track_files);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio259635_track_titles);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio259635_track_descriptions);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio259635_track_types);
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", "Audio259635_playlist.json");
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys must match the ones onCreate reads. The scroll offset is read from the live view only
	 * while the dialog shows; otherwise no offset is stored and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Must be a parcelable object.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Flag indicating whether the dialog is visible.
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			// Get the scroll position of the dialog for screen orientation changes.
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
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
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the list position and playback state current even if the
		// process is later killed.
		savePreferences();
		retaining = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Refreshes ads and picks up manager results produced while stopped: an EXPANDED status
	 * expands again, and a SAVED one reloads with a one-day max age. Only expandable playlists
	 * take part.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio259635_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The preferred player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service. Create a new one if there isn't one already.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// The START action and player type 0 go with the bind; BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent intent = new Intent("com.pelvario.chinesenew.yearsong.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// clears the field, so the registration happens once per start.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvario.chinesenew.yearsong.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar in line with a service that is already bound.
		updateSeekBar();
	}

	/**
	 * Mirrors onStart. It saves an expandable playlist unless a save is running, cancels the cache
	 * status task, unbinds the service, unregisters the receivers and clears cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the expanded playlist.
		if (playlistExpandable && !Audio259635_PlaylistManager.isSaving(this))
		{
			savePlaylistState();
		}

		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			// Unbinding while still binding also cancels the pending connection, which is why
			// either flag leads here.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Prevent a memory leak.
		trackTitleText = null;
		// Cleared so that the next updateSeekBar and setTrackTitle look the views up again.
		seekBar = null;

		// Don't keep showing a busy indicator when the screen is dark.
		stopRefreshAnimation();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			autoStartEnabled();
		}
	}

	/**
	 * Handles playback broadcasts from the service, but only while the service plays this screen's
	 * playlist; every other broadcast is dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingPlaylist())
			{
				if ("com.pelvario.chinesenew.yearsong.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.STATE");
					intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.PLAYER_TYPE", 0);

					// The extra must hold a PlaybackState constant name; valueOf throws for
					// anything else.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state)
					{
						case Playing:
							progressEnabled();
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();

							// When stopped, the title is cleared unless it already shows the
							// no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						default:
							break;
					}

					// The state of the list adapter depends on the state of the audio service, so always update the list when the state changes.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.pelvario.chinesenew.yearsong.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.pelvario.chinesenew.yearsong.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						verboseLogging();
					}
				}
				else if ("com.pelvario.chinesenew.yearsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					nowPlayingEnabled();
					String trackName = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.NOW_PLAYING_TEXT");
					if (trackName == null || trackName.length() == 0)
					{
						trackName = getString(R.string.no_track);
					}
					else
					{
						// Don't allow the now-playing name to override the status text while stopped.
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							trackName = "";
						}
					}

					setTrackTitle(trackName);
				}
				else if (!"com.pelvario.chinesenew.yearsong.broadcast.TRACK_CHANGED".equals(action)
						&& "com.pelvario.chinesenew.yearsong.broadcast.ERROR".equals(action))
				{
					String msg = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE");
					if (msg != null)
					{
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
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
	 * Installs playlists delivered by the manager service and reacts to its status broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service with the old
				// screen playlist. A bound service with no playlist counts as the same.
				boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Preserve the repeat and shuffle settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio259635_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);
					refreshList();
					updateModeIcons();

					// Save the new playlist.
					savePlaylistState();

					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					progressEnabled();
					updateSeekBar();
					verboseLogging();

					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}

					autoStartEnabled();
				}
			}
			else if ("com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand and save the playlist.
				expandPlaylist();
			}
			else if ("com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same flow as a load, except that the result is not saved here, because the
				// expand intent already asked the manager to save.
				boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio259635_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);
					refreshList();
					updateModeIcons();

					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					autoStartEnabled();
				}

				stopRefreshAnimation();
			}
			else if (!"com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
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

	/**
	 * Lets the service adopt a new copy of its playlist while keeping its place. When the service
	 * holds a different playlist, it returns without any handover. Otherwise the current track is
	 * located in p by item, then by URI. For example, the playing item with URI U at index 2 of
	 * the old list and index 4 of p makes 4 current. The playback state is copied as well.
	 */
	private void applyPlaylist(Playlist p)
	{
		if (audioService != null && p != null)
		{
			Playlist backgroundPlaylist = audioService.getPlaylist();
			if (backgroundPlaylist != null)
			{
				Playlist.verifyState();
				if (!backgroundPlaylist.isEqualTo(playlist))
				{
					if (!backgroundPlaylist.isSamePlaylist(p))
					{
						return;
					}

					// Read the current track from the service, if possible.
					int index = backgroundPlaylist.getCurrentIndex();
					// The service's own index is trusted only while it still points at the
					// service's current item; otherwise p is searched.
					if (index == -1 || !AudioItem.isSameTrack(backgroundPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Find the current track in the received playlist, by item or by its URL.
						AudioItem backgroundItem = audioService.getCurrentItem();
						if (backgroundItem != null)
						{
							index = p.indexOf(backgroundItem);
							if (index == -1)
							{
								index = p.indexOfUri(backgroundItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1, or one outside p, leaves p's current index as it is.
					if (p.isValidIndex(index))
					{
						p.setCurrentIndex(index);
					}
				}

				p.playbackState = audioService.getPlaybackState();
			}

			// Have the service use the received playlist.
			audioService.setPlaylist(p);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reconciles cache records with the playlist in the background. It clears the downloaded flag
	 * when caching is not allowed or the file is missing, starts queued downloads when auto
	 * download is enabled, marks stale PLAYING or STREAMING entries STOPPED, and gives the current
	 * track its live state. The activity field must be set before execution.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio259635 activity;

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			// True if any cache data has been updated, so that the list view can be redrawn.
			boolean modified;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean online = CachePolicy.isCachingAllowed();
				boolean wifi = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead of the service's current item.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					modified = false;
					// The loop checks isCancelled on each pass, so cancelling in onStop ends it
					// early.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A downloaded entry keeps its flag only if caching is allowed and
								// the file exists; with caching off, the flag is cleared even when
								// the file is present.
								if (cacheItem.downloaded && !(online && activity.isCachedFileAvailable(url)))
								{
									activity.audioCacheService.setDownloaded(url, false);
									modified = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								if (wifi && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
									{
										activity.audioCacheService.startDownload(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							if (samePlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										modified = true;
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					int size = activity.playlist.size();
					modified = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).downloaded && !(online && activity.isCachedFileAvailable(url)))
							{
								activity.audioCacheService.setDownloaded(url, false);
								modified = true;
							}
						}
					}
				}
			}
			else
			{
				modified = false;
			}

			return modified;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean modified)
		{
			// The list redraws only when the task was not cancelled and some record changed.
			if (!isCancelled() && modified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Type label reported to analytics.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio259635_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the "material" argument.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent screens come from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
