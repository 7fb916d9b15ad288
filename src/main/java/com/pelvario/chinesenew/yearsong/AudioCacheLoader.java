/*
 * IntentService that restores an AudioCacheMap from private app storage on its worker thread and
 * reports the result by broadcast. The caller must supply the FILENAME extra. Every reply, success
 * or error, echoes that name back, so a receiver can tell which file the answer is for.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache map from the app file FILENAME and broadcasts LOADED with it, or ERROR.
 * A file not written yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME");
        Intent broadcastIntent = new Intent("com.pelvario.chinesenew.yearsong.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap cache = new AudioCacheMap();
        try {
            if(getFileStreamPath(filename).exists()) {
                FileInputStream fileIn = openFileInput(filename);
                ObjectInputStream in;
                // If the ObjectInputStream constructor fails, for example on a bad stream header,
                // no wrapper owns the raw file stream yet. So it is closed here, and the exception
                // is rethrown into the ERROR path.
                try {
                    in = new ObjectInputStream(fileIn);
                } catch (Exception e) {
                    fileIn.close();
                    throw e;
                }
                try {
                    // The cast is unchecked. A file holding some other object type fails with
                    // ClassCastException, which the outer catch turns into an ERROR broadcast.
                    cache.items.putAll((HashMap<String, CacheItem>) in.readObject());
                } finally {
                    in.close();
                }
            }
            // Reached only when reading succeeded, so ERROR broadcasts never carry an AUDIO_CACHE
            // extra.
            broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUDIO_CACHE", cache);
        } catch (Exception e) {
            // Only the action changes, so the category and FILENAME extra below are added on both
            // paths.
            broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.AudioCacheLoader.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
