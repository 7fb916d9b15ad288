/*
 * Serializable download record for one uri: its CacheState, local path, progress and whether it
 * was downloaded; empty() returns a fresh record in state NONE.
 */
package com.pelvario.chinesenew.yearsong;

import java.io.Serializable;

/**
 * Cache record of one uri.
 */
public class CacheItem implements Serializable {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
