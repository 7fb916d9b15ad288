package com.pelvario.chinesenew.yearsong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks. The tag tasks answer a Listener with an AudioInfo (empty fields
 * when the tags cannot be read), or a status callback with TrackInfo2.empty(). Results arrive on
 * the main thread; a cancelled task answers nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    public interface Listener {
        void onTrackInfo(AudioInfo info);
    }

    final Listener listener;
    final AudioLoader.LoadCallback callback;

    TrackInfoTask(Listener listener, AudioLoader.LoadCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * Tags of the retriever's data source; a missing tag is "".
     */
    static AudioInfo readTags(MediaMetadataRetriever retriever) {
        AudioInfo info = new AudioInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            listener.onTrackInfo(result instanceof AudioInfo ? (AudioInfo) result : new AudioInfo());
        } else if (callback != null) {
            callback.onLoaded(TrackInfo2.empty());
        }
    }
}
