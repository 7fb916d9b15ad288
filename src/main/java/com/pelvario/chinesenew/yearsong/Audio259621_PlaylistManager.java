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
 * <p>An {@link android.app.IntentService} subclass that loads, expands and saves playlists in the background.</p>
 * <p>A single static instance of the currently loaded {@link Playlist} is kept in memory and accessed through the {@link #setCurrentPlaylist(Playlist)} and
 * {@link #getCurrentPlaylist()} methods.</p>
 * <p>This service makes use of a shared preferences entry called {@code STATUS} to keep track of its current activity, which is a value from the
 * {@link PlaylistStatus} enumeration.</p>
 */
public class Audio259621_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and by its static callers. It is set only after a
     * load or expand succeeds and before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist = null;

    // Objects used to load, save and expand playlists
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * These fields are volatile because onStartCommand runs on the main thread and touches them
     * while onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Holds the current status of the service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Indicates whether or not the currently running service is canceled
    private volatile boolean cancelled;


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio259621_PlaylistManager() {
        super("Audio259621_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This is not synchronized. The worker thread writes it and other threads may read it.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Determine if the service is currently expanding
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Determine if the service is currently loading or expanding
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // Determine if the service is currently saving or expanding
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Status is kept in shared preferences so other components can query it without binding to the
     * service. The stored name must match a PlaylistStatus constant, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs;

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preferences file name must stay identical to the one in writeStatus.
        prefs = contextWrapper.getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Immediately cancel any file I/O operation unless in the middle of saving
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null) {
                if (fileStore.isReading() || fileStore.isWriting()) {
                    fileStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
            }
        }
        // Cancel any running expansion
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        /*
         * The service is no longer used and is being destroyed
         */
        super.onDestroy();
    }

    /**
     * Load a playlist from a file. If the playlist is not found, is stale or fails to read, the resulting playlist will be {@code null} and the status will
     * switch to {@link PlaylistStatus#NOT_FOUND}, {@link PlaylistStatus#STALE} or {@link PlaylistStatus#ERROR_LOADING}. If it reads, the status will switch to
     * {@link PlaylistStatus#FRESH}.
     *
     * @param filename - the name of the file containing the playlist.
     * @param maxAgeInMilliseconds - the maximum age of the stored playlist; zero or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {

        Playlist playlist = null;

        // A new store replaces the previous one, so onDestroy and a CANCEL only reach the
        // operation that is running now.
        fileStore = new Playlist.PlaylistLoader();

        if (fileStore != null) {

            try {
                long currentTimeInMilliseconds = System.currentTimeMillis();

                // Load playlist from file
                fileStore.load(this, filename);

                // On cancel no status is written here and the status stays LOADING; onHandleIntent
                // decides what to report. An error writes ERROR_LOADING.
                if (!(fileStore.cancelled() || fileStore.hasFailed())) {
                    // For example, a store saved 1000 ms ago with a limit of 86400000 ms is fresh.
                    // A negative age, where the saved time is ahead of the clock, counts as stale
                    // unless the limit is zero or less.
                    long ageInMilliseconds = currentTimeInMilliseconds - fileStore.lastModified;

                    // Check if the last store is fresh or stale
                    if (maxAgeInMilliseconds <= 0 || (ageInMilliseconds >= 0 && ageInMilliseconds <= maxAgeInMilliseconds)) {
                        playlist = fileStore.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                } else if (fileStore.hasFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save the playlist to a file.
     *
     * @param filename - the name of the file to which the playlist will be saved.
     */
    private void savePlaylist(Playlist p, String filename) {

        // A null playlist, null filename or empty filename skips the save and falls through to
        // ERROR_SAVING. So does an IOException from the save.
        if (p != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);

            fileStore = new Playlist.PlaylistLoader(p);

            if (fileStore == null) {
                return;
            }
            try {
                // Save playlist to file
                fileStore.save(this, filename);

                writeStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);

                // Returning here skips the error status and the error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the current playlist service status to shared preferences.
     *
     * @param status - the status of the playlist manager
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a receiver that calls readStatus after any later
                // broadcast sees this value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the last status passed to writeStatus by this instance.
        broadcast.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcast.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(broadcast);
    }


    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing happens on a worker
     * thread that runs independently from other application logic. So, if this code takes a long time, it will hold up other requests to the same IntentService,
     * but it will not hold up anything else.
     *
     * @param intent - the value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.action.LOAD".equals(action)) { 	// LOAD A PLAYLIST
                writeStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
                // Maximum age of the locally stored copy of the playlist before
                // it is considered stale.
                final long maxAge = intent.getLongExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancelled load never
                    // replaces the current playlist, even if it finished reading.
                    if (cancelled || (fileStore != null && fileStore.cancelled()) || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before broadcasting so receivers that call
                            // getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This status is NOT_FOUND, STALE or ERROR_LOADING as left by
                        // loadPlaylist.
                        broadcast.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.action.EXPAND".equals(action)) {	// EXPAND A PLAYLIST
                Playlist playlist = null;
                writeStatus(PlaylistStatus.EXPANDING);

                final Playlist activePlaylist = getCurrentPlaylist(); // Get the currently active playlist

                if (activePlaylist != null) {
                    final String id = activePlaylist.id;

                    // Get the array resource identifiers for files, titles, descriptions and track types
                    final int filesArrayResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeArrayResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");

                    boolean save = false;

                    // A null filename passes this test, so save can be requested. savePlaylist
                    // then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        if (intent.getBooleanExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                            save = true;
                        }
                    }

                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, activePlaylist.id);
                        return;
                    } else if (activePlaylist != null) {
                        // Retrieve resources from Android package
                        Resources res = getResources();

                        if (res != null) {
                            // The expanded playlist keeps the active playlist's id and name. The
                            // metadata copied below keeps the rest of its header.
                            expander = new Playlist.PlaylistExpander(activePlaylist.id, activePlaylist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesArrayResId);

                                String[] titles = res.getStringArray(titlesArrayResId);

                                String[] descriptions = res.getStringArray(descriptionsArrayResId);

                                String[] trackTypes = res.getStringArray(trackTypeArrayResId);

                                expander.createdAt = activePlaylist.createdAt;
                                expander.author = activePlaylist.author;
                                expander.description = activePlaylist.description;
                                expander.source = activePlaylist.source;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expansion is reported even if build returned a playlist, and the
                    // current playlist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // Saving happens only after EXPANDED has been broadcast. savePlaylist then
                        // moves the status to SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.action.SAVE".equals(action)) { // SAVE A PLAYLIST
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");

                savePlaylist(Audio259621_PlaylistManager.getCurrentPlaylist(), filename);
            } else if ("com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.action.CANCEL".equals(action)) { // CANCEL CURRENT PLAYLIST OPERATION
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as soon as the intent arrives, so CANCEL can take effect while
     * the worker is busy. The intent is still queued for onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * The CANCEL action stops any running operation
         */
        if (intent != null) {
            if ("com.pelvario.chinesenew.yearsong.Audio259621.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // This flag is never cleared, so it lasts for the life of this service instance.
                cancelled = true;
                if (fileStore != null) {
                    fileStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the store and expander cancellation.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
