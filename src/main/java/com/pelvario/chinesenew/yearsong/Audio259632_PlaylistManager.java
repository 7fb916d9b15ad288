/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, records each step
 * as a status name in private SharedPreferences, and reports outcomes through broadcasts.
 * onHandleIntent dispatches on the action: LOAD reads a file and rejects it when too old, EXPAND
 * builds a new playlist from the static current playlist plus four resource string arrays, and
 * SAVE writes the current playlist to a file. The static currentPlaylist is the state shared
 * between these actions and the static accessors. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the running loader or expander and stops the service.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio259632_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared here, so every later LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value passed to writeStatus; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance and is visible to other code through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio259632_PlaylistManager() {
		super("Audio259632_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and its age is within
	 * maxAge; a maxAge of zero or less turns off the age check. For example, with maxAge 86400000
	 * and a file modified 25 hours earlier, the age is 90000000, so the status becomes STALE and
	 * null is returned. If the loader was cancelled without failing, no status is written here and
	 * LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		PlaylistStatus status;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long now;
				// The clock is read before load, so the age is measured from when loading started.
				if (maxAge > 0) now = System.currentTimeMillis();
				else now = -1;
				playlistStore.load(this, filename);
				if (!playlistStore.cancelled() && !playlistStore.hasFailed()) {
					long playlistAge;
					if (maxAge > 0) {
						playlistAge = now - playlistStore.lastModified;
					} else {
						playlistAge = -1;
					}
					// A negative age, meaning a modification time later than now, is also treated
					// as stale.
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						status = PlaylistStatus.STALE;
						writeStatus(status);
					} else {
						p = playlistStore.getPlaylist(this);
						status = PlaylistStatus.FRESH;
						writeStatus(status);
					}
				} else if (playlistStore.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					writeStatus(status);
				}
			} catch (FileNotFoundException fnfe) {
				status = PlaylistStatus.NOT_FOUND;
				writeStatus(status);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				writeStatus(status);
			}
		}
		return p;
	}
	
	/**
	 * Reads the same preferences file writeStatus writes, giving UNKNOWN when nothing is stored
	 * yet; valueOf throws if the stored string is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
					);
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. An IOException from save also falls through to that path.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(p);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				// broadcast playlist saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from reaching the error status below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		// broadcast error
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns; it blocks the worker thread, not the main thread.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers write the status before calling this.
	 */
	private void broadcastError(String filename, String modelId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
					filename);
		if (modelId != null)
			broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID",
					modelId);
		sendBroadcast(broadcastIntent);
	}
	

	
	/**
	 * These checks read the persisted status, so any component with a ContextWrapper can query
	 * progress without talking to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running read or write is asked to cancel unless the status is SAVING, which lets an
		// in-progress save finish.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
			playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on one worker thread, one intent at a time, so actions never
	 * overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.action.LOAD".equals(action)) {
				Playlist p = null;
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
				// The default of 86400000 milliseconds is 24 hours.
				final long maxAge = intent.getLongExtra(
						"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000);
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAge);
				} else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					// broadcast error
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after loading and wins even when a playlist was loaded,
				// so that result is dropped.
				if (cancelled || (playlistStore != null && playlistStore.cancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					// broadcast error
					broadcastError(filename, null);
					return;
				}
				// Here the sent status is whatever loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING.
				if (p == null) {
					// broadcast playlist not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
								filename);
					sendBroadcast(broadcastIntent);
				} else {
					// broadcast playlist loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (p != null) {
						// currentPlaylist is replaced only after a successful load.
						currentPlaylist = p;
						broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				return;
			} else if ("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.action.EXPAND".equals(action)) {
				String modelId = null;
				Playlist p = null;
				writeStatus(PlaylistStatus.EXPANDING);
				// EXPAND depends on an earlier LOAD, EXPAND or setCurrentPlaylist; without one it
				// ends in ERROR_EXPANDING with no playlist id.
				Playlist baseModel = Audio259632_PlaylistManager.getCurrentPlaylist();
				if (baseModel != null) {
					modelId = baseModel.id;
					// The four resource ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must pass all of them.
					final int fileResId = intent.getIntExtra(
							"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra(
							"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra(
							"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typeResId = intent.getIntExtra(
							"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
					// A missing filename is null, not empty, so the flag can still be true;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(
									"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// broadcast error
						broadcastError(null, baseModel.id);
						return;
					} else if (baseModel != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									baseModel.id,
									baseModel.name
									);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] types = resources.getStringArray(typeResId);
								// The base playlist's metadata is copied so the expanded playlist
								// keeps it.
								playlistExpander.description = baseModel.description;
								playlistExpander.version = baseModel.version;
								playlistExpander.author = baseModel.author;
								playlistExpander.artwork = baseModel.artwork;
				
								p = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancelled expander takes priority over any playlist it may have returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// broadcast error
						broadcastError(null, modelId);
						return;
					} else if (p != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							// broadcast playlist expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the expanded playlist.
							currentPlaylist = p;
							broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID",
									p.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs in this same worker call, so the status moves from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						// broadcast error
						broadcastError(null, modelId);
						return;
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast error
					broadcastError(null, modelId);
					return;
				}
				return;
			} else if ("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist writes SAVING again when its inputs are valid, and ERROR_SAVING
				// when there is no current playlist.
				writeStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
				savePlaylist(
						Audio259632_PlaylistManager.getCurrentPlaylist(),
						filename
						);
				return;
			} else if ("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.action.CANCEL".equals(action)) {
				return;
			}
			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL can reach work
		// still running on the worker thread; the intent is still passed to super.
		if (intent != null)  {
			String action = intent.getAction();
			if ("com.pelvario.chinesenew.yearsong.Audio259632.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					// Unlike onDestroy, this cancels the loader even while saving.
					playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
