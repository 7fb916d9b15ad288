/*
 * IntentService that persists the records of the AUDIO_CACHE map to a private app file on its
 * worker thread. It answers with a broadcast that echoes FILENAME, so the sender can match the
 * reply to its request.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the app file FILENAME and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.pelvario.chinesenew.yearsong.extra.AUDIO_CACHE");
        Intent broadcastIntent = new Intent("com.pelvario.chinesenew.yearsong.AudioCacheSaver.broadcast.SAVED");
        try {
            ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE));
            try {
                // Writes only the HashMap, matching the cast AudioCacheLoader applies when it
                // reads the file back.
                out.writeObject(cache.items);
            } finally {
                // Closing the ObjectOutputStream flushes its buffered data and also closes the
                // underlying file stream.
                out.close();
            }
        } catch (IOException e) {
            // On an I/O failure the same intent is reused with the ERROR action, so it still gets
            // the category and FILENAME below.
            broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.AudioCacheSaver.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
