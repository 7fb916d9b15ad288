/*
 * Runs each intent on the IntentService worker thread in arrival order. A download intent fetches
 * FROM_URI, refuses non-200 answers and unwanted MIME types, streams the body to TO_PATH, and ends
 * with a DOWNLOADED, CANCELLED or ERROR broadcast. A CANCEL intent acts twice: on the main thread
 * it marks the uri in a shared set that the copy loop checks, and when its turn comes on the
 * worker it clears the mark. A cancel or an I/O failure deletes the file at TO_PATH.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and broadcasts DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL intent stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    /**
     * Shared by the main thread (onStartCommand) and the worker thread (onHandleIntent), hence the
     * synchronized set.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked here, on the main thread, so the running download sees it; the queued CANCEL
        // intent then clears the mark.
        if("com.pelvario.chinesenew.yearsong.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI");
        // Runs after every intent queued before it, so a download of this uri among them still
        // sees the mark; removing the mark here leaves later downloads of the uri unaffected.
        if("com.pelvario.chinesenew.yearsong.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.TO_PATH");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.pelvario.chinesenew.yearsong.extra.UNACCEPTABLE_MIME_TYPES");
        // Template holding FROM_URI, TO_PATH and AUTOPLAY; DOWNLOADING gets a copy of it, and the
        // final broadcast reuses it with its own action.
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY",
                intent.getBooleanExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", false));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.pelvario.chinesenew.yearsong.extra.ACCEPT_HEADER"));
            try {
                // A non-200 answer becomes an IOException, so it takes the same ERROR path as a
                // network failure.
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + fromUri);
                String type = connection.getContentType();
                // The MIME type is compared without its parameters (e.g. "; charset=UTF-8").
                if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                    throw new IOException("Unacceptable content type " + type + " " + fromUri);
                sendBroadcast(new Intent(broadcastIntent).setAction("com.pelvario.chinesenew.yearsong.FileDownloader.broadcast.DOWNLOADING"));
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(toPath);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The mark is checked before each 8 KB read, so a cancel takes effect within
                    // one buffer; the partial file is left for the check below.
                    while(!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // remove both reports whether this uri was cancelled and clears the mark, so a later
            // retry of the same uri starts clean.
            if(cancelled.remove(fromUri)) {
                new File(toPath).delete();
                broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.FileDownloader.broadcast.CANCELLED");
            } else {
                broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.FileDownloader.broadcast.DOWNLOADED");
            }
        } catch (IOException e) {
            // Deletes whatever was written, or nothing if the file was never opened; the exception
            // message becomes ERROR_MESSAGE.
            new File(toPath).delete();
            broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.FileDownloader.broadcast.ERROR");
            broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.extra.ERROR_MESSAGE", e.getMessage());
        }
        sendBroadcast(broadcastIntent);
    }
}
