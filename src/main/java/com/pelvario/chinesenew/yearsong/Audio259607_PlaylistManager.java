/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a saved playlist
 * and checks its age, EXPAND rebuilds the loaded playlist from four string-array resources, and
 * SAVE writes the loaded playlist to a file. Each step writes its status both to a field and to
 * SharedPreferences, so other components can poll it through the static helpers, and each outcome
 * is announced by a broadcast. The loaded playlist sits in a static field rather than in broadcast
 * extras, so EXPAND and SAVE act on whatever the last LOAD or EXPAND stored there. CANCEL is acted
 * on at once on the main thread through shared volatile flags.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its
 * handler thread and reports the results by broadcast.
 */
public class Audio259607_PlaylistManager extends IntentService {
	/**
	 * Holds the last value passed to setStatus; error and not-loaded broadcasts report it, and
	 * onDestroy reads it on the main thread while the worker thread writes it, hence volatile.
	 */
	private volatile PlaylistStatus            status         = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is the only channel through which loaded
	 * and expanded playlists reach receivers and later intents.
	 */
	private static Playlist                    loadedPlaylist = null;
	/**
	 * Replaced by each load and save so that cancellation from the main thread can reach the
	 * reader or writer that is running now.
	 */
	private volatile Playlist.PlaylistLoader   loader         = null;
	private volatile Playlist.PlaylistExpander expander       = null;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand; the worker thread checks it after loading and
	 * around expanding.
	 */
	private volatile boolean                   cancelled      = false;

	/*
	 * construction
	 */

	public Audio259607_PlaylistManager() {
		super("Audio259607_PlaylistManager");
	}

	/*
	 * lifecycle
	 */

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is reading or writing is cancelled, except while the status is SAVING, so
		// a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancellation is handled here, on the main thread, because onHandleIntent processes
			// intents in order and a CANCEL queued there would wait until the running job ended.
			if (Audio259607_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, so it also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * actions, broadcasts and extras
	 */

	public static final String ACTION_LOAD   = "com.pelvario.chinesenew.yearsong.Audio259607.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.pelvario.chinesenew.yearsong.Audio259607.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   = "com.pelvario.chinesenew.yearsong.Audio259607.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.pelvario.chinesenew.yearsong.Audio259607.PlaylistManager.action.CANCEL";

	public static final String ERROR_BROADCAST           = "com.pelvario.chinesenew.yearsong.Audio259607.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_LOADED_BROADCAST = "com.pelvario.chinesenew.yearsong.Audio259607.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.pelvario.chinesenew.yearsong.Audio259607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.pelvario.chinesenew.yearsong.Audio259607.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST  = "com.pelvario.chinesenew.yearsong.Audio259607.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME             = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS    = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS               = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID         = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID        = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID   = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID          = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Falls back to UNKNOWN when no status was ever stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(SETTING_NAMESPACE, MODE_PRIVATE);
		if (settings != null && settings.contains(SETTING_STATUS)) {
			String statusName = settings.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/*
	 * static helper methods
	 */

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving below, so one status can make
		// both helpers true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * implemented life-cycle methods
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio259607_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio259607_PlaylistManager.EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAgeMillis = intent.getLongExtra(Audio259607_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename fails before any file access; with a null filename the
				// error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation overrides the load result: a playlist read before the cancel is
					// dropped and the status becomes CANCELLED_LOADING; otherwise a null playlist
					// means loadPlaylist already set NOT_FOUND, STALE or ERROR_LOADING, and that
					// status goes out with the not-loaded broadcast.
					if (cancelled || (loader != null && loader.cancelled())
								|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
						broadcastNotLoaded(filename);
					else
						broadcastPlaylistLoaded(filename, playlist);
				}
			}
			else if (Audio259607_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist source   = getLoadedPlaylist();

				if (source != null) {
					String sourceId = source.id;

					// A missing extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException, and that exception leaves onHandleIntent.
					int filesResId = intent.getIntExtra(Audio259607_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio259607_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio259607_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId   = intent.getIntExtra(Audio259607_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(Audio259607_PlaylistManager.EXTRA_FILENAME);
					// a missing filename still requests the save, which then reports an error
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
								Audio259607_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist target = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					}
					else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								String[] files        = res.getStringArray(filesResId);
								String[] titles       = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes   = res.getStringArray(trackTypesResId);

								// Copies the source metadata so the expanded playlist keeps its
								// timestamps, version and description; only the id and name go
								// through the constructor.
								expander.modifiedAt  = source.modifiedAt;
								expander.createdAt   = source.createdAt;
								expander.version     = source.version;
								expander.description = source.description;

								// expand receives the four arrays in the order files, titles,
								// descriptions, track types.
								target = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expansion, so a cancel that arrives during expand wins over a
					// built target.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
					else if (target == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcastPlaylistExpanded stores the target as the loaded playlist
						// before the save, so this save and any later ACTION_SAVE write the
						// expanded version.
						broadcastPlaylistExpanded(target);

						if (saveAfterExpanding)
							savePlaylist(target, filename);
					}
				}
				else {
					// With no loaded playlist there is no source id, so the error broadcast
					// carries neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio259607_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio259607_PlaylistManager.EXTRA_FILENAME);
				// Saves the playlist held by the static field; if nothing has been loaded,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = getLoadedPlaylist();
				savePlaylist(playlist, filename);
			}
			else if (Audio259607_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/*
	 * private helper methods
	 */

	private static final String SETTING_NAMESPACE  = "com.pelvario.chinesenew.yearsong.Audio259607.PlaylistManager";
	private static final String SETTING_STATUS     = "STATUS";

	/**
	 * The field is set first so later broadcasts report the new value; commit writes
	 * synchronously, so readStatus in another component sees the change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences settings = getSharedPreferences(SETTING_NAMESPACE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SETTING_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is how receivers tell the failures apart, such as ERROR_LOADING,
		// CANCELLED_EXPANDING or ERROR_SAVING, since all of them share one action.
		intent.putExtra(Audio259607_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(Audio259607_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(Audio259607_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	// note: returns null if the playlist is missing, stale or unreadable
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading is not counted in
				// the playlist's age.
				long nowMillis = System.currentTimeMillis();

				// throws FileNotFoundException if there is no such file; other IOExceptions set ERROR_LOADING, below
				loader.load(this, filename);

				// A cancelled load leaves the status at LOADING and returns null; the caller then
				// sees loader.cancelled() and sets CANCELLED_LOADING.
				if (!loader.cancelled() && !loader.hasFailed()) {
					// Example: a file written 3,600,000 ms ago with the default maximum of
					// 86,400,000 ms is FRESH; one written 90,000,000 ms ago is STALE, and so is
					// one whose lastModified lies in the future, giving a negative age.
					long ageMillis = nowMillis - loader.lastModified;

					// a non-positive maximum age accepts playlists of any age
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// no playlist has been saved yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Sent for every null result that was not cancelled, so the status extra tells NOT_FOUND,
	 * STALE and ERROR_LOADING apart.
	 */
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * The playlist is handed over through the static field, not in the intent, so receivers must
	 * call getLoadedPlaylist; this broadcast carries no status extra.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio259607_PlaylistManager.setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio259607_PlaylistManager.setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(intent);
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so that ACTION_CANCEL in onStartCommand can reach the writer;
			// onDestroy skips it because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Audio259607_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio259607_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
				}
			}
		}

		// A single check sends the error broadcast for every outcome other than SAVED, covering
		// both invalid arguments and a failed write.
		if (status != PlaylistStatus.SAVED)
			broadcastError(filename, null);
	}

}
