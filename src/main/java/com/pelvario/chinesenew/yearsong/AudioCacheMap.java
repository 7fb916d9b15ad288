/*
 * Keeps one CacheItem per key string in a HashMap and implements AudioCache over it. Setters
 * create a record on first use; getters fall back to CacheItem.empty() for unknown keys and never
 * add one. An optional status listener hears each real state change. The map travels between
 * components as a Parcelable whose only payload is the HashMap. The listener is therefore never
 * carried across, and a rebuilt map starts without one.
 */
package com.pelvario.chinesenew.yearsong;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * The cache records by uri. AudioCacheService holds one and ships it to the saver and from the
 * loader.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Read and filled directly by AudioCacheLoader, AudioCacheSaver and CREATOR, all through Java
     * serialization, so every CacheItem it holds must be Serializable.
     */
    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    // Setters create the record of a uri not yet in the map.
    private CacheItem item(String filename) {
        CacheItem item = items.get(filename);
        if(item == null) {
            item = new CacheItem();
            items.put(filename, item);
        }
        return item;
    }

    @Override
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public void setProgress(String filename, int progress) {
        item(filename).progress = progress;
    }

    @Override
    public void setProgressStatus(String filename, int progress, CacheItem.CacheState status) {
        // Progress is written before status, so a listener fired by setStatus already sees the new
        // progress through getItem.
        setProgress(filename, progress);
        setStatus(filename, status);
    }

    @Override
    public void setStatus(String filename, CacheItem.CacheState status) {
        CacheItem item = item(filename);
        // Setting the same state again fires no callback. For a new key, the comparison is against
        // whatever state a fresh CacheItem starts with.
        if(item.state != status) {
            item.state = status;
            if(statusListener != null)
                statusListener.onStatusChanged(filename, status);
        }
    }

    @Override
    public void setFilePath(String filename, String path) {
        item(filename).path = path;
    }

    @Override
    public void setDownloaded(String filename, boolean downloaded) {
        item(filename).downloaded = downloaded;
    }

    @Override
    public CacheItem getItem(String filename) {
        CacheItem item = items.get(filename);
        // Unknown keys get CacheItem.empty() instead of null, so isCached, getStatus and getPath
        // read defaults without adding a record.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        // Worked out on each call as an audio folder under the app cache directory; the folder
        // itself is not created here.
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public boolean contains(String filename) {
        return items.containsKey(filename);
    }

    @Override
    public boolean isCached(String filename) {
        return getItem(filename).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String filename) {
        return getItem(filename).state;
    }

    @Override
    public String getPath(String filename) {
        return getItem(filename).path;
    }

    @Override
    public String getFileName(String filename) {
        // Returns the last path segment, for example a stored path ending in audio/abc gives abc.
        // If the stored path is null, new File(String) throws NullPointerException.
        return new File(getPath(filename)).getName();
    }

    /**
     * nameUUIDFromBytes gives a type 3 UUID, so the same key maps to the same 36-character file
     * name on every run. getBytes uses the platform default charset.
     */
    @Override
    public String generatePath(String filename) {
        // One file per uri, named by a hash of the uri.
        return new File(getCacheDirPath(), UUID.nameUUIDFromBytes(filename.getBytes()).toString()).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only items is written. writeSerializable copies the map with Java serialization, so the
        // receiver gets its own records.
        dest.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap cache = new AudioCacheMap();
            // Reads back the single value written by writeToParcel into a fresh map that has no
            // listener.
            cache.items.putAll((HashMap<String, CacheItem>) in.readSerializable());
            return cache;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
