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
 * Manages a single instance of Playlist, loading, expanding and saving it on a worker thread.
 */

public class Audio259622_PlaylistManager extends IntentService {

	// Each application has a single instance, hence static
	private static Playlist loadedPlaylist;

    // Worker fields
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * Written on the worker thread and read or changed from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    /**
     * Default constructor
     */
	public Audio259622_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent
		super("Audio259622_PlaylistManager");
		// Only the in-memory copy; the status other components see is the one updateStatus stores
		// in shared preferences.
		status = PlaylistStatus.UNKNOWN;
    }

	/**
	 * @return the playlist managed by this instance
	 */
	static Playlist getLoadedPlaylist() {
		// Shared by every instance of the service; null until a load or expand succeeds or
		// setLoadedPlaylist is called.
		return loadedPlaylist;
	}

	/**
	 * @param stream the file to load a playlist from
	 * @param maxAgeMillis the oldest acceptable playlist, 0 or less for unlimited age
	 * @return the loaded playlist, otherwise null
	 */
	private Playlist loadPlaylist(String stream, long maxAgeMillis) {
		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();
		try {
			if (loadTask != null) {
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loadTask.load(this, stream);

				// Only read the playlist if the load operation was not cancelled or aborted
                if (!loadTask.cancelled() && !loadTask.hasFailed()) {
					// Check the age of the loaded playlist
                	long loadedMillis = loadTask.lastModified;
					// Example: maxAgeMillis 86400000 and a timestamp two days old give diffMillis
					// 172800000, so STALE and null is returned. A timestamp in the future also
					// counts as stale; maxAgeMillis of 0 or less skips the check.
					long diffMillis = now - loadedMillis;
					if (maxAgeMillis > 0 && (diffMillis < 0 || diffMillis > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
						playlist = loadTask.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (loadTask.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
			}
		} catch (FileNotFoundException fnfe) {
			// Must stay before the IOException catch, since FileNotFoundException is a subclass of
			// it.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null when cancelled, aborted, stale or failed; on cancel the status is left as the caller
		// set it.
		return playlist;
	}

    /**
     * @return the current status for playlists
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // File name and key must match updateStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string must be the name of a PlaylistStatus constant, or valueOf throws
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	/**
	 * Allow an external task to set/pass a playlist to the manager.
	 * @param playlist the playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the given file, reporting an error if that isn't possible.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
			// Kept in loadTask so onDestroy and a cancel can reach it; onDestroy leaves it running
			// while the status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename);
                // Status is stored before the broadcast, so receivers calling readStatus see
                // SAVED.
                updateStatus(PlaylistStatus.SAVED);
                // Notify listeners that the playlist has been saved
                Intent intent = new Intent();
                intent.setAction("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
        // Reached on invalid arguments and after an IOException from save.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    /**
     * Records the status and stores it in the shared preferences.
     */
    private void updateStatus(PlaylistStatus status) {
        // broadcastError and the PLAYLIST_NOT_LOADED broadcast report this field, so it must be
        // set before they are sent.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is current before any
                // broadcast that follows.
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

	/**
	 * @return true if a playlist is currently being expanded, otherwise false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if a playlist is currently being loaded, otherwise false
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * @return true if a playlist is currently being saved, otherwise false
	 */
	static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * @see IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * @see IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // While saving, the load task is not cancelled, so a save in progress can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isReading() || loadTask.isWriting())) {
                loadTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Here intent is an Intent instance already delivered. Do any required work now.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
				String stream = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
				// Default maximum age is 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra(
						"com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L); // One day

                // Don't load a playlist using a filename with no length
				Playlist playlist = null;
                // A null or empty filename gives ERROR_LOADING without touching any file.
                if (stream != null && !"".equals(stream)) {
					// Load the current version of the playlist
					playlist = loadPlaylist(stream, maxAgeMillis);

                    // No need to do any work if either the load or expand operation was cancelled
                    if (cancelled || (loadTask != null && loadTask.cancelled()) ||
                            (expandTask != null && expandTask.isCancelled())) {
                        // Cancellation is checked before the result, so a playlist read after a
                        // cancel is never published.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(stream, null);
                    } else if (playlist != null) {
						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getLoadedPlaylist get the new playlist.
							loadedPlaylist = playlist;
							playlistIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", stream);
							sendBroadcast(playlistIntent);
						}
					} else {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist set (STALE, NOT_FOUND, ERROR_LOADING).
						playlistIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS", status.name());
						playlistIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", stream);
						sendBroadcast(playlistIntent);
					}
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stream, null);
                }
			} else if ("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a concurrent setLoadedPlaylist does not change what is
                // expanded.
                Playlist pl1 = loadedPlaylist;
                if (pl1 != null) {
                    String pl1Id = pl1.id;
				    // All four ids must be supplied: 0 is not a valid resource id, and
				    // getStringArray throws Resources.NotFoundException for it.
				    int filesResId = intent.getIntExtra(
						    "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID",
						    0);
				    int titlesResId = intent.getIntExtra(
						    "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID",
						    0);
				    int descrsResId = intent.getIntExtra(
						    "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						    0);
				    int trackTypesResId = intent.getIntExtra(
						    "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						    0);
				    String filename = intent.getStringExtra(
                            "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
				    // A missing filename is null, not "", so this can be true; savePlaylist then
				    // reports ERROR_SAVING.
				    boolean saveAfterExpanding =
						    !"".equals(filename) &&
						    intent.getBooleanExtra(
								    "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false); // Don't save by default

				    Playlist pl2 = null;

                    // No need to do any work if the load operation was cancelled
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl1.id);
                        return;
                    } else if (pl1 != null) { // This should always be true, otherwise there is nothing to expand
					    Resources resources = getResources();
					    if (resources != null) {
						    // Create a new copy of the loaded playlist which we can manipulate independently
						    expandTask = new Playlist.PlaylistExpander(pl1.id, pl1.name);
						    if (expandTask != null) {
						        String[] files = resources.getStringArray(filesResId);
						        String[] titles = resources.getStringArray(titlesResId);
						        String[] descrs = resources.getStringArray(descrsResId);
						        String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandTask.description = pl1.description;
                                expandTask.source = pl1.source;
                                expandTask.category = pl1.category;
                                expandTask.options = pl1.options;
						        pl2 = expandTask.expand(
                                    files,
                                    titles,
                                    descrs,
                                    trackTypes).build();
                            }
                        }
                    }

                    // Check if cancelled while expanding
                    if (expandTask != null && expandTask.isCancelled()) {
                        // Checked before the null result, so a cancelled expansion is reported as
                        // cancelled rather than as a failure.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl1Id);
                    } else if (pl2 == null) {
                        // Expansion failed
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pl1Id);
                    } else {
                        updateStatus(PlaylistStatus.EXPANDED);
					    // Notify listeners that the playlist has been expanded
					    if (pl2 != null) {
						    Intent pl2Intent = new Intent();
						    pl2Intent.setAction("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						    pl2Intent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Replaced before the broadcast so receivers read the expanded
						    // playlist.
						    loadedPlaylist = pl2;
						    pl2Intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID", pl2.id);
						    sendBroadcast(pl2Intent);
					    }

                        // Now save the expanded playlist, if wanted
                        if (saveAfterExpanding) {
                            // The status moves on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(pl2, filename);
                        }
				    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if ("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
                // Saves whatever is currently loaded; a null playlist gives ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
			} else if ("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
		}
	}

    /**
     * @see IntentService#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here, before the queued work reaches onHandleIntent
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelvario.chinesenew.yearsong.Audio259622.PlaylistManager.action.CANCEL".equals(action)) {
                // Runs on the main thread before the intent is queued, so the worker sees the flag
                // mid-task. Nothing here resets it for this instance.
                cancelled = true;
                if (loadTask != null) {
                    loadTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
