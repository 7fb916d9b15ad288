/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and keeps one static
 * current playlist that callers read and set through the static accessors. Each step writes a
 * PlaylistStatus name into a private SharedPreferences file under "STATUS", so other components
 * can check progress through readStatus and the is* helpers. Outcomes go out as default-category
 * broadcasts: loaded, not loaded, expanded, saved, or an error carrying the status name. CANCEL is
 * handled in onStartCommand on the main thread. It sets the volatile cancelled flag and signals
 * the active loader and expander while a queued LOAD or EXPAND may still be running. EXPAND needs
 * a current playlist, set by an earlier successful LOAD or by setCurrentPlaylist.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio259613_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared with callers and outlives this instance; replaced by a successful
	 * LOAD or EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the most recent loader or saver, so that CANCEL and onDestroy can set its cancelMode
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a CANCEL in onStartCommand; nothing shown resets it, so later LOAD and EXPAND
	 * work in the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus; the error and not-loaded broadcasts
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough; every other outcome returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge){

		Playlist newPlaylist = null;

		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// Taken before reading, so the time spent loading does not count toward the file's
				// age.
				final long readStartTime = System.currentTimeMillis();
				fileTask.load(this, filename);
				// If the loader reports cancelled, no status is set here; if it reports failed,
				// ERROR_LOADING is set. Null is returned in both cases.
				if (!fileTask.cancelled() && !fileTask.hasFailed()) {
					// With the default maxAge of 86,400,000 ms, a file modified 90,000,000 ms
					// before the read started gives fileAge > maxAge, so the result is STALE and
					// null. A negative age is also STALE unless maxAge <= 0.
					final long fileAge = readStartTime - fileTask.lastModified;
					// A non-positive maxAge accepts the file regardless of its age.
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						newPlaylist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Lets other components check progress without binding to the service; gives UNKNOWN when no
	 * status has been written yet. The stored name goes back through valueOf, so it must match a
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences sp = context.getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			fileTask =  new Playlist.PlaylistLoader(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSavedIntent);

				// Skips the error reporting below once SAVED has been broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call in another component sees the new value
	 * once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("STATUS", newStatus.name());
				settingsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so every caller sets the status first; filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, since an expansion may end with a save.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING;
	}

	public Audio259613_PlaylistManager() {
		super("Audio259613_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is cancelled only when the status is not SAVING, so a write in progress is left
	 * to finish; the expander is cancelled if it is running or pending.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isReading() || fileTask.isWriting())) {
			fileTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
				// The default is 24*60*60*1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// Results are broadcast only if no cancel arrived and the loader is not cancelled.
					// Otherwise the load is reported as CANCELLED_LOADING.
					if (!cancelled && (fileTask == null ||  !fileTask.cancelled()) && (expandTask == null || !expandTask.isCancelled())) {
						// A null result here still has its reason in status (NOT_FOUND, STALE or
						// ERROR_LOADING), which the not-loaded broadcast carries.
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = newPlaylist;
								playlistLoadedIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistLoadedIntent);
							}
						} else {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// With no current playlist, the outer else reports ERROR_EXPANDING with no id.
				Playlist unexpandedPlaylist = currentPlaylist;
				Resources resources = null;
				int fileNamesResId = 0;
				int textsResId = 0;
				int extrasResId = 0;
				int typesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				if (unexpandedPlaylist != null ) {
					final String playlistId = unexpandedPlaylist.id;
					// These four ids name string-array resources; the arrays are passed in this
					// order to expand below.
					fileNamesResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", 0);
					textsResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", 0);
					extrasResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename with the flag set passes
					// this check, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Checked before any resources are read, so a CANCEL that arrived earlier ends
					// the expansion at once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist != null ? unexpandedPlaylist.id : null);
						return;
					} else if (unexpandedPlaylist != null &&  (resources = getResources()) != null) {

						expandTask =  new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (expandTask != null) {
							final String[] fileNames = resources.getStringArray(fileNamesResId);
							final String[] texts = resources.getStringArray(textsResId);
							final String[] extras = resources.getStringArray(extrasResId);
							final String[] types = resources.getStringArray(typesResId);
							// Copies metadata and the existing tracks into the expander, so the
							// built playlist keeps them alongside the expanded data.
							expandTask.createdAt = unexpandedPlaylist.createdAt;
							expandTask.author = unexpandedPlaylist.author;
							expandTask.updatedAt = unexpandedPlaylist.updatedAt;
							expandTask.tracks = unexpandedPlaylist.tracks;
							playlist = expandTask.expand(fileNames, texts, extras, types).build();
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion never
					// replaces the current playlist even if build returned one.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(playlistExpandedIntent);
						}

						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
	 * reaches a LOAD or EXPAND that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelvario.chinesenew.yearsong.Audio259613.PlaylistManager.action.CANCEL".equals(action)) {

				cancelled = true;

				if (fileTask != null) {
					fileTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}

				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
