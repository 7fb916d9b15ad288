package com.pelvario.chinesenew.yearsong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page (/7.html on the stream's server), whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title". The callback gets
 * exactly one onLoaded per run; a failure first calls onError(uri, code) with -1 (no status page),
 * -3 (a page that is not a status line) or -2 (any other failure), then onLoaded(TrackInfo2.empty()).
 */
public class AudioLoader extends TrackInfoTask<String> {

    public interface LoadCallback {
        void onLoaded(TrackInfo2 info);

        default void onError(String uri, int code) {
        }
    }

    private String uri;

    public AudioLoader(AudioLoader.LoadCallback callback) {
        super(null, callback);
    }

    @Override
    protected Object doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTcast answers a browser with the page, anything else with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            TrackInfo2 info = parse(read(connection.getInputStream()));
            return info != null ? info : (Object) (-3);
        } catch (IOException ex) {
            return -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Null when the page does not hold the seven comma-separated values; the song title may itself
     * contain commas.
     */
    private static TrackInfo2 parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            TrackInfo2 info = new TrackInfo2(values[6].trim());
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            return info;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackInfo2) {
            callback.onLoaded((TrackInfo2) result);
        } else {
            callback.onError(uri, (Integer) result);
            callback.onLoaded(TrackInfo2.empty());
        }
    }
}
