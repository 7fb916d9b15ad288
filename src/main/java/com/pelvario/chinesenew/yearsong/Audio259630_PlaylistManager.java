package com.pelvario.chinesenew.yearsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service to load a playlist from its persisted data file or
 * expand a playlist from internal resources and save it to disk. It
 * maintains the status of the service, which is persisted to shared
 * preferences and can be read via the readStatus() method at any time.
 */
public class Audio259630_PlaylistManager extends IntentService {
	/**
	 * Every broadcast below carries Intent.CATEGORY_DEFAULT, so receivers must accept that
	 * category.
	 */
	public static final String ACTION_BROADCAST_ERROR =
		"com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.broadcast.ERROR";

	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
		"com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
		"com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
		"com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
		"com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * ACTION_CANCEL takes effect in onStartCommand(), before the intent reaches the worker queue.
	 */
	public static final String ACTION_CANCEL =
		"com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.action.CANCEL";

	public static final String ACTION_EXPAND =
		"com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.action.EXPAND";

	public static final String ACTION_LOAD =
		"com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE =
		"com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager.action.SAVE";

	/**
	 * Extra keys use their own prefix, so senders and receivers should use these constants rather
	 * than literal strings.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILENAME =
		"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID =
		"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Value is in milliseconds; zero or less accepts a file of any age.
	 */
	public static final String EXTRA_MAX_AGE =
		"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID =
		"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS =
		"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS";

	public static final String EXTRA_TITLES_RES_ID =
		"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The "STATUS" key in this prefs file holds PlaylistStatus.name().
	 */
	private static final String PREFS =
		"com.pelvario.chinesenew.yearsong.Audio259630.PlaylistManager";

	// Default max age of playlist to feed into loadPlaylist is 24 hours.
	public static final long MAX_AGE_DEFAULT = 60 * 60 * 24 * 1000;

	// The current in memory version of the playlist. It may or may not
	// represent the playlist saved to disk.
	private static Playlist currentPlaylist;

	// The current status of the service. It is also persisted to shared
	// prefs by setStatus() so that it can be read via readStatus().
	private volatile PlaylistStatus status;

	// Loads and saves the playlist data file.
	private volatile Playlist.PlaylistLoader loader;

	// Expands the playlist from resource arrays.
	private volatile Playlist.PlaylistExpander expander;

	// Set when a cancel intent has been received.
	private volatile boolean cancelRequested;

	/**
	 * Constructor.
	 */
	public Audio259630_PlaylistManager() {
		super("Audio259630_PlaylistManager");

		// Only the in-memory field starts as UNKNOWN; prefs keep the last persisted status until
		// setStatus() runs.
		status = PlaylistStatus.UNKNOWN;
	}	

	/**
	 * Getting call both from UI and background threads.
	 * @return Service's current version of the playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives a single service instance and is visible to activities
		// in the same process.
		return currentPlaylist;
	}

	/**
	 * Load the given playlist - runs on a background thread via this service.
	 * @param filename File to load.
	 * @param maxAge Maximum age in milliseconds; zero or less accepts any age.
	 * @return The loaded playlist, or null if unable to successfully load it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		// Stored in the field before loading starts so that onStartCommand() and onDestroy() can
		// cancel this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so age is measured from the request time and not from the
				// end of the read.
				final long now = System.currentTimeMillis();
				loader.load(Audio259630_PlaylistManager.this, filename);

				// If the loader is still running, the playlist stays null and the status is left
				// as set by the caller.
				if ((!loader.cancelled()) && (!loader.hasFailed())) {
					// A playlist older than maxAge, or with a timestamp in
					// the future, is stale.
					final long age=now - loader.lastModified;
					// With the default 86,400,000 ms, a file modified 25 hours ago gives an age of
					// 90,000,000, which is STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.getPlaylist(
							Audio259630_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException fnfe) {
				// A missing file gets its own status so callers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Read the playlist status.
	 * @param context Activity or other context with which to access prefs.
	 * @return Playlist status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
			PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// valueOf throws IllegalArgumentException for any stored string that is not a current
			// constant name.
			status=PlaylistStatus.valueOf(prefs.getString(
				"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Set the playlist to the given instance.
	 * @param playlist The playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the given playlist to disk.
	 * @param playlist Playlist to save.
	 * @param filename Name of the playlist data file.
	 */
	private void savePlaylist(final Playlist playlist,
		final String filename) {
		int broadcastError = 0;

		// A null playlist or a null or empty filename is reported as a save error.
		if ((playlist != null) && (filename != null)
		&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// While the status is SAVING, onDestroy() leaves this loader running.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is persisted before the broadcast, so receivers that call readStatus()
					// see it.
					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
				catch (final IOException ioe) {
					ioe.printStackTrace();
					broadcastError = 1;
				}
			}
		}
		else {
			broadcastError = 1;
		}

		// The status must be set first because broadcastError() copies it into EXTRA_STATUS.
		if (broadcastError != 0) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the playlist status, persisted to SharedPreferences.
	 * @param status Playlist status of the service, persisted to prefs.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated first; broadcasts read it rather than prefs.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a readStatus() made right after this call sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error intent.
	 * @param filename Filename that was being accessed, if applicable.
	 * @param playlistId ID of playlist, if applicable.
	 */
	private void broadcastError(final String filename,
		final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Whether the persisted status says the playlist is being expanded.
	 * @param context Activity or other context.
	 * @return true if the status is EXPANDING, false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// These checks read persisted prefs, so activities can use them without a reference to the
		// service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether the persisted status says the playlist is being loaded or
	 * expanded.
	 * @param context Activity or other context.
	 * @return true if the status is LOADING or EXPANDING, false otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus=readStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING)
			|| (currentStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Whether the persisted status says the playlist is being saved or
	 * expanded.
	 * @param context Activity or other context.
	 * @return true if the status is SAVING or EXPANDING, false otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus=readStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING)
			|| (currentStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel a running load, unless the playlist is being saved.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
		&& ((loader.isReading()) || (loader.isWriting()))) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		// cancel() is also called on an expander that has already finished.
		if ((expander != null) && (expander.isRunning()
		|| (expander.isPending()))) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handle the intent on the service's worker thread.
	 * @param intent Intent requesting to load, expand or save the playlist.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Load the playlist from disk.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
					MAX_AGE_DEFAULT);
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the null case, so a cancelled load reports
					// CANCELLED_LOADING and not NOT_LOADED.
					if (cancelRequested || ((loader != null) && loader.cancelled())
					|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// EXTRA_STATUS here is NOT_FOUND, STALE or ERROR_LOADING, or LOADING if
						// the loader did not finish.
						final Intent errIntent = new Intent();
						errIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						errIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errIntent.putExtra(EXTRA_STATUS, status.name());
						errIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(errIntent);
					}
					else {
						if (playlist != null) {
							final Intent successIntent = new Intent();
							successIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist() get the new playlist.
							setCurrentPlaylist(playlist);
							successIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(successIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expand the playlist from resources and save it to disk if
				// the intent says so.
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion reuses the current playlist's id, name and audit fields; without one,
				// it reports ERROR_EXPANDING with no ids.
				final Playlist currPlaylist=getCurrentPlaylist();

				if (currPlaylist != null) {
					Playlist playlist = null;
					// Captured here so that the error broadcasts after expansion can name the
					// playlist.
					final String playlistId = currPlaylist.id;

					// Each resource extra defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename passes this test;
					// savePlaylist() then reports ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrives before this point skips the expansion entirely.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
					}
					else if (currPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before expand() so that onStartCommand() can
							// cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(currPlaylist.id,
								currPlaylist.name);

							if (expander != null) {
								final String[] files = resources.getStringArray(
									filesResId);
								final String[] titles = resources.getStringArray(
									titlesResId);
								final String[] descriptions = resources.getStringArray(
									descriptionsResId);
								final String[] trackTypes = resources.getStringArray(
									trackTypesResId);

								// Carry the audit properties over from the
								// current playlist.
								expander.createdAt = currPlaylist.createdAt;
								expander.modifiedAt = currPlaylist.modifiedAt;
								expander.updatedAt = currPlaylist.updatedAt;
								expander.version = currPlaylist.version;

								final Playlist.PlaylistExpander pb = expander.expand(files,
									titles, descriptions, trackTypes);
								playlist = pb.build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported by the early cancel branch.
					}
					// The expansion may have been cancelled meanwhile.
					else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							final Intent successIntent = new Intent();
							successIntent.setAction(
								ACTION_BROADCAST_PLAYLIST_EXPANDED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers read the expanded
							// playlist.
							setCurrentPlaylist(playlist);
							successIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
							sendBroadcast(successIntent);
						}

						// Saving follows the EXPANDED broadcast, so receivers may then see SAVING
						// and SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Save the playlist to disk.
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, this ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId) {
		// Runs on the UI thread, so a cancel request takes effect while
		// the worker thread is still busy.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// The worker thread checks this flag between steps.
			cancelRequested = true;

			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}

			// stopSelf() ignores other pending start IDs, so intents still queued behind the
			// current one are not handled.
			stopSelf();
		}

		// The cancel intent is still queued through super; onHandleIntent() does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
