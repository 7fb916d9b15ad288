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
 * This service loads, expands and saves {@link Playlist}s away from the main
 * thread. The status of the last operation is kept in shared preferences, and
 * the outcome of each operation is broadcast, so that you don't have to poll
 * for completion. It also notifies you if an error occurred.
 *
 * Methods in this service can be called from any activity, by sending an intent
 * with one of the following actions.
 * <ul>
 * <li>ACTION_LOAD -- Loads a playlist from the file named by the extra
 * EXTRA_FILENAME. To set the maximum age of the file in milliseconds, add to
 * the intent the extra EXTRA_MAX_AGE_MILLISECS; an older file is not read.</li>
 * <li>ACTION_EXPAND -- Expands the current playlist with the string array
 * resources given by EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
 * EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID. If the extra
 * EXTRA_SAVE_AFTER_EXPANDING is set, the expanded playlist is also saved to
 * the file named by EXTRA_FILENAME.</li>
 * <li>ACTION_SAVE -- Saves the current playlist to the file named by the extra
 * EXTRA_FILENAME.</li>
 * <li>ACTION_CANCEL -- Cancels all operations. Stops the service.</li>
 * </ul>
 */
public class Audio259635_PlaylistManager extends IntentService {
    /**
     * name of the shared preferences that this service will claim. They keep
     * the status of the last playlist operation.
     */
    public static final String SHARED_PREFS_NAME = "com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager";

    public static final String ACTION_CANCEL = "com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.action.SAVE";

    public static final String BROADCAST_ERROR = "com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pelvario.chinesenew.yearsong.Audio259635.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The current playlist. This service provides static "getter" and
     * "setter" methods, so that other classes can get the current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set to true if the user or some other agent requested this service to
     * cancel any operation in progress.
     */
    private volatile boolean cancelled;

    /**
     * The current status of this service. It indicates what activity this
     * service is currently engaged in (e.g. expanding, loading, or saving a
     * Playlist).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads and writes the playlist file.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Expands the current playlist with data from string array resources.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio259635_PlaylistManager() {
        // IntentService uses this name for its worker thread, where intents are handled one at a
        // time in arrival order.
        super("Audio259635_PlaylistManager");
    }

    /**
     * Returns the current playlist. If none has been loaded or expanded, it
     * returns null.
     *
     * @return the current Playlist, or null if none has been loaded or
     *         expanded, yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a Playlist from a file, and returns it. If maxAgeMillis is
     * positive and the file is older than that, the file is not read.
     *
     * @param filename
     *            The filename of the file from which to load the playlist.
     * @param maxAgeMillis
     *            The max age, in milliseconds, of the file from which to read
     *            the playlist.
     * @return The Playlist that has been loaded from the file. Otherwise, if an
     *         error occurs, null.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist readFile = null;

        // A new loader replaces the field on each load, so onStartCommand and onDestroy act on the
        // one in use.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before open(), so time spent opening does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // Don't read if the user requested a cancel.
                if (!playlistFile.cancelled() && !playlistFile.hasFailed()) {
                    // This is the file's age, not its modification time: now minus the loader's
                    // lastModified. With maxAgeMillis 86400000 and a file written 90000000 ms ago,
                    // the age exceeds the limit and the file is reported STALE without being read.
                    // A negative age, meaning a timestamp in the future, is also STALE. A
                    // maxAgeMillis of zero or less turns the age check off.
                    final long lastModified = now
                            - playlistFile.lastModified;
                    if (maxAgeMillis > 0
                            && (lastModified < 0 || lastModified > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        readFile = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first; in
                // the other order this clause is unreachable and does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return readFile;
    }

    /**
     * Returns the last status of playlist loading, expanding, or saving, which
     * indicates how far the playlist got in the process. If there was an error,
     * the status indicates at what stage it occurred. If nothing was done, the
     * status is UNKNOWN.
     *
     * @param abs
     *            An application context.
     * @return The status of the last playlist load, expand, or save attempt.
     */
    static PlaylistStatus readStatus(ContextWrapper abs) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Restore the status from shared preferences in the manager.
        final SharedPreferences pl_prefs = abs.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key leaves the status UNKNOWN.
        if (pl_prefs != null && pl_prefs.contains("STATUS")) {
            final String string = pl_prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a current
            // PlaylistStatus constant. Renaming or removing a constant makes a value stored under
            // the old name fail here.
            status = PlaylistStatus.valueOf(string);
        }
        return status;
    }

    /**
     * Sets the current Playlist which this Manager uses.
     *
     * @param currentPlaylist
     *            The new current playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio259635_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the argument playlist to the argument file, and broadcasts
     * BROADCAST_PLAYLIST_SAVED on success or BROADCAST_ERROR on failure.
     *
     * @param playlist
     *            The Playlist to save.
     * @param filename
     *            The filename of the file to which to save the playlist.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write so that onDestroy leaves the loader uncancelled while
            // the file is being written.
            setStatus(PlaylistStatus.SAVING);

            // Start a new playlist file manager in which to perform file I/O.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the playlist or filename is null, the filename is empty, or the write
        // threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status of this service. Saves it to shared preferences so that
     * it can be read with {@link #readStatus(ContextWrapper)}.
     *
     * @param status
     *            the new status to save in shared preferences, s.t. another
     *            Activity, by reading that value, can find out how far the last
     *            playlist successfully got before an error occurred.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is volatile because onDestroy reads it on the main thread while onHandleIntent
        // writes it on the worker thread.
        this.status = status;
        final SharedPreferences pl_prefs = getSharedPreferences(
                SHARED_PREFS_NAME, MODE_PRIVATE);
        if (pl_prefs != null) {
            final SharedPreferences.Editor contentResolverxEditor = pl_prefs
                    .edit();
            if (contentResolverxEditor != null) {
                contentResolverxEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so once setStatus returns, readStatus from
                // another component sees the new value. In this class setStatus is called from
                // onHandleIntent, which runs on the worker thread, so the disk write does not
                // block the main thread.
                contentResolverxEditor.commit();
            }
        }
    }

    /**
     * Broadcasts a broadcast intent with the current status, to indicate to
     * some other agent that an error has occurred.
     *
     * @param filename
     *            The filename of the file being loaded or saved, if any, when
     *            the error occurred.
     * @param playlistID
     *            The playlist that was being expanded, if any, when the error
     *            occurred.
     */
    private void broadcastError(final String filename,
                                final String playlistID) {
        // A playlist was cancelled or an error occurred. Broadcast the
        // status to listeners.
        final Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction(BROADCAST_ERROR);
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status field, so every caller sets the status before broadcasting.
        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.sendBroadcast(broadcastErrorIntent);
    }

    /**
     * Returns true if this service is currently engaged in a playlist
     * expansion.
     *
     * @param abs
     *            a Context
     * @return true if the service is currently expanding, false otherwise
     */
    static boolean isExpanding(final ContextWrapper abs) {
        final PlaylistStatus status = readStatus(abs);
        // This reads the stored status, not live state. The value stays after the service stops,
        // until the next setStatus.
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if this service is currently engaged in a playlist loading
     * or expansion.
     *
     * @param abs
     *            a Context
     * @return true if the service is currently busy
     */
    static boolean isLoading(final ContextWrapper abs) {
        final PlaylistStatus status = readStatus(abs);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Returns true if this service is currently saving or expanding a
     * playlist.
     *
     * @param abs a Context
     *
     * @return true if the service is currently busy, saving a file
     */
    static boolean isSaving(final ContextWrapper abs) {
        final PlaylistStatus status = readStatus(abs);
        // EXPANDING counts as saving as well.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels the file I/O, unless a save is in progress, and any running
     * expansion before the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled; other loader activity is.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander
                .isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load... a playlist from a file.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename,
                            maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and the current playlist is left unchanged. The expander
                    // is checked too, because that field keeps the expander from an earlier
                    // ACTION_EXPAND handled by this instance.
                    if (cancelled || playlistFile != null
                            && playlistFile.cancelled()
                            || playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // The playlist has not been expanded, yet.
                        if (loadedPlaylist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Update the current playlist.
                            setCurrentPlaylist(loadedPlaylist);

                            // Send to listeners the broadcast for playlist
                            // loaded.
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Indicate to the user that the playlist was not
                        // loaded.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist. It is still LOADING when open() reported cancel without
                        // throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        // Send, to listeners, the broadcast that playlist
                        // loading failed.
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } // Expand... a playlist, and optionally save it to a file.
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // The static field is read once, so a setCurrentPlaylist from another thread does
                // not change the playlist partway through expansion.
                final Playlist pl = currentPlaylist;
                boolean save = false;
                String playlistID;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistID = pl.id;
                    // A missing resource ID extra defaults to 0, which is not a valid resource ID;
                    // getStringArray then throws Resources.NotFoundException. All four extras must
                    // therefore be supplied.
                    final int files_res_id = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titres_res_id = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descs_res_id = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int types_res_id = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A missing filename leaves save
                    // possible, and savePlaylist then ends with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        // The playlist was cancelled. Indicate that to the
                        // user.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Instantiate the expander, then expand the
                            // playlist using the references to resources.
                            playlistExpander = new Playlist.PlaylistExpander(pl.id,
                                    pl.name);
                            if (playlistExpander != null) {
                                final String[] imageResourceFilenames = resources
                                        .getStringArray(files_res_id);
                                final String[] imageResourceTitles = resources
                                        .getStringArray(titres_res_id);
                                final String[] imageResourceDescriptions = resources
                                        .getStringArray(descs_res_id);
                                final String[] imageResourceTrackTypes = resources
                                        .getStringArray(types_res_id);
                                // Expand, and get a reference to the expanded
                                // playlist.
                                playlistExpander.sourceId = pl.sourceId;
                                playlistExpander.sourceTitle = pl.sourceTitle;
                                playlistExpander.sourceName = pl.sourceName;
                                playlistExpander.sourceType = pl.sourceType;
                                expandedPlaylist = playlistExpander.expand(
                                        imageResourceFilenames,
                                        imageResourceTitles,
                                        imageResourceDescriptions,
                                        imageResourceTrackTypes).build();
                            }
                        }
                    }
                    // This check comes after expand() returns, so a cancel from onStartCommand
                    // during expansion discards the result even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // The playlist was cancelled. Indicate that to the user.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist == null) {
                        // An error occurred.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Update the current playlist.
                            setCurrentPlaylist(expandedPlaylist);

                            // Send, to listeners, the broadcast for playlist
                            // expanded.
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so listeners get
                        // PLAYLIST_EXPANDED before the save's outcome. The stored status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } // Save... the current playlist to a file.
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null current playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } // Cancel... is handled in onStartCommand().
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing left to do here.
            }
        }
    }

    /**
     * Handles ACTION_CANCEL as soon as it arrives, before queued intents are
     * handled: cancels the file I/O and the expansion, and stops the service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued for
        // onHandleIntent, so a cancel can reach an operation that is already running.
        if (intent != null
                && ACTION_CANCEL
                .equals(intent.getAction())) {
            // The flag is volatile, so the worker thread sees it on its next check.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // This stops the service without waiting for queued intents. The cancel intent is
            // still passed to super below, and onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
