/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file into the static cache. EXPAND builds a fuller playlist from four string-array
 * resources and replaces the cache with it. SAVE writes the cached playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, where the
 * static readStatus helpers let other components poll it, and results go out as broadcasts. A
 * CANCEL intent is caught in onStartCommand on the main thread, which sets a flag and cancels the
 * current loader or expander while the worker is still busy; EXPAND and SAVE use whatever LOAD or
 * setCachedPlaylist last stored, so they depend on that order.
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

public class Audio259616_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives a service instance: LOAD and setCachedPlaylist fill it,
     * EXPAND reads it and replaces it with the expanded copy, and SAVE writes it out.
     */
    private static Playlist cachedPlaylist;
    /**
     * In-memory copy of the last saved status; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so a status must be saved before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These three are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; nothing in this class clears it, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Returns null for a stale, missing, unreadable, failed or cancelled file. Only the stale,
     * missing, failed and IO-error cases save a status here.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so a CANCEL arriving mid-read can reach this
        // loader and set its cancelMode.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file is loaded, so the age is measured from the
                // time of the request rather than from the end of a slow read.
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.cancelled() && !loader.hasFailed()) {
                    // Example with the LOAD default of 86,400,000 ms: a file last modified 25
                    // hours earlier gives an age of 90,000,000, which is over the limit, so STALE
                    // is saved and null is returned; a modification time in the future gives a
                    // negative age and is also stale.
                    long age = loadTime - loader.lastModified;
                    // A max age of zero or less accepts a file of any age.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.cancelled()) {
                    // A cancelled loader saves no status here; onHandleIntent sees the
                    // cancellation and saves CANCELLED_LOADING itself.
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to be reported as NOT_FOUND instead of ERROR_LOADING.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public Audio259616_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio259616_PlaylistManager");
    }

    /**
     * Lets other components read the status without binding to the service; it returns UNKNOWN
     * when no status has been stored yet, and valueOf throws if the stored text matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and the STATUS key must match the ones used in saveStatus.
        SharedPreferences preferences = context.getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING. On success the method returns early, so the error tail runs only for bad input
     * or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Saved before writing so onDestroy sees SAVING and does not cancel the loader in the
            // middle of the write.
            saveStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one that wraps the playlist, so a CANCEL can still
            // reach whichever loader is active.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // broadcastError reads this status into its STATUS extra, which is why it is saved first.
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored copy together; commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must save the failing status first; the FILENAME
     * and PLAYLIST_ID extras are added only when non-null, so receivers must allow for either one
     * to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Each of these helpers reads the stored status once and tests it against one or two busy
     * states.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, while a loader that is still reading or writing outside a
        // save is asked to cancel.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        // The expander is cancelled whether it is running or only pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is saved before the filename is checked, so the stored status shows the
                // request even when it fails at once.
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
                // The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                    // Cancellation is checked before the null result because loadPlaylistFile also
                    // returns null when cancelled and saves no status in that case; any of the
                    // three cancel sources counts.
                    if (cancelled || (loader != null && loader.cancelled()) || (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The STATUS extra carries the reason saved by loadPlaylistFile, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is set before the broadcast, so a receiver that calls
                        // getCachedPlaylist gets the new playlist.
                        cachedPlaylist = playlist;
                        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works only on the cached playlist; with nothing cached, it reports
                // ERROR_EXPANDING with no playlist id.
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = cachedPlaylist;
                String playlistId = playlist != null ? playlist.id : null;
                if (playlist == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // These four arrays are passed to expand in this order; artistsResourceId
                    // comes from the FILES_RES_ID extra, and each id defaults to 0 when its extra
                    // is missing.
                    int artistsResourceId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", 0),
                            titlesResourceId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", 0),
                            descriptionsResourceId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                            typesArrayResourceId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filenameToSave = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A save is queued only when the flag is true and the filename is not empty; a
                    // null filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filenameToSave) && intent.getBooleanExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL that has already arrived stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field so a CANCEL can stop it mid-run;
                            // the source's metadata is copied over so the expanded playlist keeps
                            // its id, name, author, category, description and version.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expandedPlaylist = expander.expand(resources.getStringArray(artistsResourceId),
                                        resources.getStringArray(titlesResourceId),
                                        resources.getStringArray(descriptionsResourceId),
                                        resources.getStringArray(typesArrayResourceId))
                                        .build();
                            }
                        }
                    }
                    // The checks run in this order: a cancel before the start, then a cancel
                    // during the expansion, then a null result. Only when all of them pass does
                    // the expansion count as a success.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel before expansion has already saved its status and broadcast.
                    } else if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        saveStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced before the broadcast, so later SAVE intents
                            // and receivers see the expanded playlist and no longer the loaded
                            // one.
                            cachedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }
                    }
                }
            } else if ("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.action.SAVE".equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                // An empty cache, or a missing or empty FILENAME extra, ends in ERROR_SAVING.
                savePlaylist(cachedPlaylist, intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME"));
            } else if ("com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier job is still running on the worker thread.
        if (intent != null && "com.pelvario.chinesenew.yearsong.Audio259616.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
