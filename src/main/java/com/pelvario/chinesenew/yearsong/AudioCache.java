/*
 * Cache API for per-file records keyed by a string. Setters record progress, state, stored path
 * and a downloaded flag, and getters read them back. generatePath and getCacheDirPath decide where
 * cached files go.
 */
package com.pelvario.chinesenew.yearsong;

/**
 * The cache map API, implemented by AudioCacheMap and AudioCacheService.
 */
public interface AudioCache {
    /**
     * Receives the key and its new state; AudioCacheMap calls it only when setStatus actually
     * changes the stored state.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }

    void setStatusListener(StatusListener statusListener);
    void setProgress(String filename, int progress);
    void setProgressStatus(String filename, int progress, CacheItem.CacheState status);
    void setStatus(String filename, CacheItem.CacheState status);
    void setFilePath(String filename, String path);
    void setDownloaded(String filename, boolean downloaded);
    CacheItem getItem(String filename);
    String getCacheDirPath();
    boolean contains(String filename);
    boolean isCached(String filename);
    CacheItem.CacheState getStatus(String filename);
    String getPath(String filename);
    String getFileName(String filename);
    String generatePath(String filename);
}
