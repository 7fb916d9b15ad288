/*
 * Runs playlist work on a background worker as an IntentService. LOAD reads a playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records its state through
 * setStatus, both in a volatile field and in private shared preferences, so other components can
 * poll getStatus and the three predicates, while results reach them as broadcasts carrying a
 * filename or playlist ID. The static currentPlaylist hands data between actions: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it. CANCEL acts at once in onStartCommand on the main
 * thread, while the other actions run one at a time in onHandleIntent.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio259612_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with callers through the
     * getter and setter; it is written on the worker thread and is not volatile.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus; it is volatile because the worker thread writes
     * it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the most recent load or save, kept in a field so onDestroy and a CANCEL can set
     * its cancel mode while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Expander of the most recent EXPAND, kept in a field so onDestroy and a CANCEL can stop it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand on the main thread and read by the worker; nothing here clears
     * it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;


    public Audio259612_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio259612_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Audio259612_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio259612_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it takes a ContextWrapper and needs no running service; it
     * returns UNKNOWN when the key is absent. Only setStatus writes the key, and it stores an enum
     * name, so valueOf maps the value back to a constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus
                    .valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        // Reads the status once into a local so both comparisons test the same value.
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only when the file opens and is fresh; every other path returns null. A
     * maxAgeMillisecs of zero or less turns the age check off. A negative age (modified time after
     * now) counts as stale. Example: with a maximum of 86400000 and a file last written 25 hours
     * ago, age is 90000000, so the result is STALE and null. If the loader reports stopped after
     * open, the status stays as the caller left it; if it reports failed, it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {
            try {
                // The time is taken before load runs, so the age counts up to the start of the
                // read, and slow file access does not make the file look older.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);
                if (!this.store.cancelled() && !this.store.hasFailed()) {
                    long age = now - this.store.lastModified;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = this.store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Only a successful save returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING plus an error broadcast that carries the
     * filename when there is one.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is created, so an onDestroy that runs during the
            // write sees SAVING and leaves this loader uncancelled.
            setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistLoader(playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // The PLAYLIST_SAVED broadcast goes out only after SAVED is persisted, so a
                // receiver that calls getStatus sees SAVED.
                final Intent broadcastIntent = new Intent();
                broadcastIntent
                        .setAction("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field first, then the preferences. commit writes synchronously, so once this
     * returns, a getStatus call from another component sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from this.status, so every caller sets the error status first. A
     * null filename or playlistID leaves that extra out of the intent.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left running. In any other state a store that is
        // still reading or writing is told to cancel, and a running or pending expander is
        // cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.store != null) {
                if (this.store.isReading() || this.store.isWriting()) {
                    this.store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents are handled one at a time on the worker thread, so store and expander hold at
        // most one active job. An unknown action, or a null intent, does nothing.
        if (intent != null) {
            String action = intent.getAction();

            // Load playlist
            if ("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the extras are read, so pollers see the load as
                // started even if it then fails on a bad filename.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
                // With no extra, the maximum age is 86400000 ms, which is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of three sources counts as a cancel, including an expander left over
                    // from an earlier EXPAND on this instance. A playlist that did load is then
                    // dropped, the status is CANCELLED_LOADING, and currentPlaylist keeps its old
                    // value.
                    if (this.cancelled
                            || (this.store != null && this.store.cancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so a receiver
                                // that calls getCurrentPlaylist gets the new playlist.
                                // loadPlaylist has already set the status to FRESH.
                                Audio259612_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status explains the null result. It is STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS",
                                    this.status.name());
                            broadcastIntent.putExtra(
                                    "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if ("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // EXPANDING is persisted first, so isExpanding and the combined predicates report
                // true for the whole expansion, including an optional save that follows.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // A local copy of the static, so a setCurrentPlaylist call from elsewhere during
                // the expansion does not change the source halfway through.
                Playlist original = Audio259612_PlaylistManager.currentPlaylist;
                Playlist playlist = null;
                String id = null;
                if (original != null) {
                    id = original.id;
                    // Each of the four IDs must name a string-array resource; a missing extra
                    // reads as 0 and is passed to getStringArray unchanged.
                    int filesResID = intent
                            .getIntExtra(
                                    "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int titlesResID = intent
                            .getIntExtra(
                                    "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int descriptionsResID = intent
                            .getIntExtra(
                                    "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResID = intent
                            .getIntExtra(
                                    "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String filename = intent
                            .getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, so the save flag is read;
                    // savePlaylist then rejects the null name with ERROR_SAVING. Only an empty
                    // string skips the flag.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent
                                .getBooleanExtra(
                                        "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    }
                    // This checks for a CANCEL that arrived before any resources were read. It
                    // uses the playlist ID, not a filename, because EXPAND works on the in-memory
                    // playlist.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResID);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResID);
                                // The timestamps, sort order and existing tracks are copied from
                                // the current playlist, so the built playlist keeps them alongside
                                // whatever expand adds from the four arrays.
                                this.expander.createdAt = original.createdAt;
                                this.expander.sortOrder = original.sortOrder;
                                this.expander.modifiedAt = original.modifiedAt;
                                this.expander.tracks = original.tracks;
                                playlist = this.expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // This checks again after expansion, because onStartCommand can cancel the
                    // expander while build is running.
                    if ((this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // that look up the playlist by the broadcast ID find the expanded
                                // one.
                                Audio259612_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, with a second
                            // broadcast for that outcome.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // SAVE writes whatever currentPlaylist holds now; a null playlist reaches
                // savePlaylist and ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent
                        .getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio259612_PlaylistManager.currentPlaylist, filename);
            } else if ("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancellation is handled in onStartCommand.
            }

        }

    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy with an earlier intent. It flags the service,
        // cancels the active loader and expander, and stops the service. super still queues the
        // CANCEL intent, and onHandleIntent ignores it.
        if (intent != null) {
            if ("com.pelvario.chinesenew.yearsong.Audio259612.PlaylistManager.action.CANCEL".equals(intent
                    .getAction())) {
                this.cancelled = true;
                if (this.store != null) {
                    this.store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
