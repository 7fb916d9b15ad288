/*
 * Runs as an Android service that keeps an in-memory map of audio URIs to cache entries, and hands
 * the slow work to other services: FileDownloader for downloads, AudioCacheSaver for writing the
 * map to a file and AudioCacheLoader for reading it back. Work is started with startService
 * intents, and results return as broadcasts caught by three inner receivers registered in
 * onCreate; these update the map and re-broadcast AudioCache.broadcast.* actions for the UI.
 * Clients use either onStartCommand actions or a bound ServiceBinder to call the AudioCache
 * methods directly. The loading, saving and pending file-name fields are the state shared between
 * request methods and receivers: a request sets them and the matching result broadcast clears
 * them. After onDestroy the cache field is null, and the AudioCache methods guard against that by
 * returning empty values.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

    public AudioCacheService() {
    }

    /**
     * Turns FileDownloader result broadcasts into cache state changes and AudioCache broadcasts. A
     * broadcast whose FROM_URI is null, empty or not in the current map is ignored, so results for
     * entries dropped by a cache reload have no effect.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.pelvario.chinesenew.yearsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI");
                // The TO_PATH extra is passed through to listeners unchanged rather than looked up
                // in the map.
                if(fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.TO_PATH", toPath);
                    sendBroadcast(broadcastIntent);
                }
            }
            if("com.pelvario.chinesenew.yearsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.TO_PATH");
                    // The downloaded flag is set before the status becomes DOWNLOADED, and the
                    // AUTOPLAY flag the download was started with is forwarded so a listener can
                    // decide whether to play the file.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", false);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcastIntent);
                }
            } else if("com.pelvario.chinesenew.yearsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // A cancelled download only changes the entry status; no AudioCache broadcast
                    // is sent here beyond what the status listener emits.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if("com.pelvario.chinesenew.yearsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // When the downloader supplied error text it is forwarded under the FILE
                    // extra; otherwise a generic error with an empty FILE extra is sent.
                    String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE");
                    if(filename != null && filename.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FILE", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }
    /**
     * Ends a save started by saveCache. All three outcomes (SAVED, CANCELLED, ERROR) clear the
     * saving state and then load any file queued in pendingFileName, which is how requestCache
     * switches from one cache file to another. Broadcasts naming a file other than savingFileName
     * are ignored.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.pelvario.chinesenew.yearsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFileName = "";
                    // Example: with "b.dat" pending, loadCache("b.dat") starts the loader and the
                    // pending name is cleared, so a later save result does not load it a second
                    // time.
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.pelvario.chinesenew.yearsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A cancelled or failed save still lets the pending load go ahead, so the
                    // cache file on disk may not hold the latest map when the next file is loaded.
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.pelvario.chinesenew.yearsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Ends a load started by loadCache. Only LOADED replaces the map; CANCELLED and ERROR keep the
     * previous map and loadedFileName, and only clear the loading state so the same file can be
     * requested again.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.pelvario.chinesenew.yearsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The map arrives as a Parcelable copy from the loader, so it carries no
                    // status listener yet; the listener is attached below so that status changes
                    // on the new map are still broadcast and forwarded.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.pelvario.chinesenew.yearsong.extra.AUDIO_CACHE");
                    if(filename.equals(pendingFileName))
                       pendingFileName = "";
                    cache.setStatusListener(new AudioCache.StatusListener() {
                        @Override
                        public void onStatusChanged(String filename, CacheItem.CacheState status) {
                            broadcastStatus(filename, status);
                            if (statusListener != null)
                                statusListener.onStatusChanged(filename, status);
                        }
                    });
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if("com.pelvario.chinesenew.yearsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if("com.pelvario.chinesenew.yearsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Name of the file whose contents are in the map; empty means nothing has been loaded, which
     * makes requestCache load directly instead of saving first.
     */
    private String loadedFileName = "";
    /**
     * Name of the file the loader is working on, or empty when idle; loader results for any other
     * name are ignored, and loadCache skips a second request for the same name.
     */
    private String loadingFileName;
    /**
     * Name of the file the saver is working on, or empty when idle; saveCache uses it to skip
     * starting a second save of the same file while one is running.
     */
    private String savingFileName;
    /**
     * File to load once the running save of the previous file reports back; empty when nothing is
     * queued.
     */
    private String pendingFileName = "";
    private boolean loading;
    private boolean saving;
    private final Handler handler = new Handler();

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Replaced whole when a load completes and set to null in onDestroy, so code that keeps an
     * item from it must not assume it stays current.
     */
    private AudioCache cache = new AudioCacheMap();
    /**
     * Outside listener that receives every status change after it has been broadcast; may be null.
     */
    private StatusListener statusListener;
    @Override
    public IBinder onBind(Intent intent) {
        // Returns a binder wrapping this service so bound clients call the AudioCache methods on
        // it directly.
        return new ServiceBinder<AudioCache>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind rather than onBind when a client binds
        // again after all had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A map from a previous lifecycle or the shared EMPTY instance is replaced, so that status
        // changes are never recorded on the shared empty map.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change is first broadcast as STATUS_CHANGE and then passed to the outside
        // listener, if one is set.
        cache.setStatusListener(new AudioCache.StatusListener() {
            @Override
            public void onStatusChanged(String filename, CacheItem.CacheState status) {
                broadcastStatus(filename, status);
                if(statusListener != null)
                    statusListener.onStatusChanged(filename, status);
            }
        });
        // Each receiver is registered only if it is not already set, and onDestroy nulls them
        // after unregistering, so a create/destroy cycle registers each receiver exactly once.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelvario.chinesenew.yearsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelvario.chinesenew.yearsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelvario.chinesenew.yearsong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelvario.chinesenew.yearsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelvario.chinesenew.yearsong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // The saving and loading state is reset alongside the registration because results
                // of any earlier request could not reach a receiver that was not registered.
                saving = false;
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvario.chinesenew.yearsong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelvario.chinesenew.yearsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelvario.chinesenew.yearsong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the export flag is given; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps from reaching these receivers, while older versions only have the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the result of that save is not seen
        // by this service.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // savingFileName was just cleared, so this save is not skipped by saveCache's in-progress
        // check; with nothing loaded the empty name makes it do nothing.
        saveCache(loadedFileName);
        if(cache != null)
            cache.setStatusListener(null);

        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; for SAVE_CACHE and LOAD_CACHE a missing or empty FILENAME
        // falls back to the default cache file name.
        final String action = intent.getAction();
        if (action.equals("com.pelvario.chinesenew.yearsong.AudioCache.action.START")) {
        } else if(action.equals("com.pelvario.chinesenew.yearsong.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                filename = "com.pelvario.chinesenew.yearsong_cache.dat";
            saveCache(filename);
        } else if(action.equals("com.pelvario.chinesenew.yearsong.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                filename = "com.pelvario.chinesenew.yearsong_cache.dat";
            loadCache(filename);
        } else if(action.equals("com.pelvario.chinesenew.yearsong.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, so a DOWNLOAD intent without OVERWRITE
            // reuses an existing cached file.
            startDownload(intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI"),
                    intent.getBooleanExtra("com.pelvario.chinesenew.yearsong.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", false));
        } else if (action.equals("com.pelvario.chinesenew.yearsong.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, Android does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheSaver with a copy of the map and records the file as in progress; nothing
     * is started for a null or empty name, after onDestroy, or while the same file is already
     * being saved.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            //saving cache.
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast assumes the map is an AudioCacheMap, which holds for the field initializer,
            // onCreate and the loader result.
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the file and records it as in progress; the map itself is
     * replaced later by the LOADED broadcast, not here. A repeat request for a file still loading
     * is skipped.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(intent);
            if(filename.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Example: with "a.dat" loaded, requestCache("b.dat") queues "b.dat" and saves "a.dat"; when
     * the saver reports on "a.dat", AudioCacheSaverReceiver calls loadCache("b.dat"). Requesting
     * "a.dat" again only drops any queued file. An empty name does nothing.
     */
    public final void requestCache(String filename) {
        if(filename.length() > 0) {
            if(loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(filename);
            } else if(!filename.equals(loadedFileName)) {
                // The loaded cache is saved first; the pending file is loaded once saving finishes.
                pendingFileName = filename;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    @Override
    public final void setStatusListener(final StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * The setters and getters below pass straight to the current map while it exists; setters do
     * nothing and getters return empty values after onDestroy.
     */
    @Override
    public final void setProgress(final String filename, final int progress) {
        if(cache != null)
            cache.setProgress(filename, progress);
    }

    @Override
    public final void setProgressStatus(String filename, int progress, CacheItem.CacheState status) {
        if(cache != null)
            cache.setProgressStatus(filename, progress, status);
    }

    @Override
    public final void setStatus(final String filename, final CacheItem.CacheState status) {
        if(cache != null)
            cache.setStatus(filename, status);
    }

    @Override
    public final void setFilePath(final String filename, final String path) {
        if(cache != null)
            cache.setFilePath(filename, path);
    }

    @Override
    public final void setDownloaded(final String filename, final boolean downloaded) {
        if(cache != null)
            cache.setDownloaded(filename, downloaded);
    }

    @Override
    public final CacheItem getItem(final String filename) {
        if(cache != null)
            return cache.getItem(filename);
        else
            return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        if(cache != null)
        return cache.getCacheDirPath();
        else return "";
    }

    /**
     * Returns true when a download was started or the file is already usable, false when the cache
     * is gone, the URI is null or empty, or caching is not allowed.
     */
    public final boolean startDownload(final String filename, final boolean overwrite, final boolean playAfterDownload) {
        if(cache != null && filename != null && filename.length() > 0) {
            // A download runs when overwrite is asked, when the entry is not cached, or when the
            // entry is cached but its file is missing on disk; otherwise the existing file is
            // reported.
            if(overwrite || !cache.isCached(filename) || !new File(cache.getPath(filename)).exists()) {
                return cacheFile(filename, playAfterDownload);
            } else {
                final String path = cache.getPath(filename);
                // Example: overwrite false, isCached true and the file exists, so the entry
                // becomes READY and ALREADY_IN_CACHE carries its path and the AUTOPLAY flag, and
                // no download starts.
                cache.setStatus(filename, CacheItem.CacheState.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", filename);
                broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.TO_PATH", path);
                broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", playAfterDownload);
                sendBroadcast(broadcastIntent);
                return true;
            }
        }
        return false;
    }


    /**
     * Marks the entry QUEUED, makes sure the cache directory exists, stores a fresh path for the
     * entry and starts FileDownloader writing to it. Returns false without touching the entry when
     * CachePolicy does not allow caching.
     */
    private boolean cacheFile(final String filename, boolean autoPlay) {
        if(CachePolicy.isCachingAllowed()) {
            cache.setStatus(filename, CacheItem.CacheState.QUEUED);
            File outputDirPath = new File(cache.getCacheDirPath());
            outputDirPath.mkdirs();
            final String fileName = cache.generatePath(filename);
            // The path must be stored before getPath is read below, since the TO_PATH extra comes
            // from the map.
            cache.setFilePath(filename, fileName);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", filename);
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.TO_PATH", cache.getPath(filename));
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", autoPlay);
            // The downloader is told not to overwrite; startDownload has already decided that a
            // download is needed.
            intent.putExtra("com.pelvario.chinesenew.yearsong.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.pelvario.chinesenew.yearsong.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);
            return true;
        }
        return false;
    }

    /**
     * Only an entry whose status is DOWNLOADING gets a CANCEL intent sent to FileDownloader; the
     * outcome comes back through FileDownloaderReceiver's CANCELLED broadcast.
     */
    public final void cancelDownload(String filename) {
        if(cache != null && filename != null && filename.length() > 0) {
            final CacheItem.CacheState status = cache.getStatus(filename);
            if(status == CacheItem.CacheState.QUEUED) {
            } else if(status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.pelvario.chinesenew.yearsong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", filename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a delete is accepted, not once it is done: the file is removed on a
     * FileDeleteTask and the outcome is reported by broadcast. False means the cache is gone, the
     * URI is empty, caching is not allowed or the entry is not cached.
     */
    public final boolean deleteCachedFile(final String filename) {
        if(cache != null && filename != null && filename.length() > 0 && CachePolicy.isCachingAllowed()
                && cache.isCached(filename)) {
            final String path = cache.getPath(filename);
            if(path != null && path.length() > 0) {
                if(new File(path).exists()) {
                    // On success the entry is marked not downloaded and READY and DELETED is
                    // broadcast with the URI and path; on failure an ERROR broadcast carries a
                    // message naming the path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if(success) {
                                cache.setDownloaded(filename, false);
                                cache.setStatus(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastError(filename, getString(R.string.unable_to_delete_file,
                                        path));
                            }
                        }
                    }).execute(path);
                } else {
                    // When the file is already gone, the entry is reset right away and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(filename, false);
                    cache.setStatus(filename, CacheItem.CacheState.READY);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * ERROR broadcast with both a message and the related file, used when a delete fails.
     */
    void broadcastError(String filename, String value) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE", value);
        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FILE", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * ERROR broadcast with an empty FILE extra and no message, used when there is no detail to
     * report.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    /**
     * The status is sent as its enum name, so receivers must convert it back with
     * CacheState.valueOf.
     */
    final void broadcastStatus(String filename, CacheItem.CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FILE", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * CANCELLED uses the FILENAME extra, unlike the download broadcasts, which use FROM_URI.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
    /**
     * Sends DELETED with the URI under FROM_URI and the removed file's path under TO_PATH.
     */
    void broadcastDeleted(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.TO_PATH", to);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The queries below report nothing is present, return NONE for the status or return empty
     * strings once the map has been released in onDestroy.
     */
    @Override
    public final boolean contains(final String filename) {
        return cache != null && cache.contains(filename);
    }

    @Override
    public final boolean isCached(final String filename) {
        return cache != null && cache.isCached(filename);
    }

    @Override
    public final CacheItem.CacheState getStatus(final String in) {
        return cache != null ? cache.getStatus(in) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(final String in) {
        return cache != null ? cache.getPath(in) : "";
    }

    @Override
    public final String getFileName(final String in) {
        return cache != null ? cache.getFileName(in) : "";
    }

    @Override
    public final String generatePath(final String filename) {
        return cache != null ? cache.generatePath(filename) : "";
    }

}
