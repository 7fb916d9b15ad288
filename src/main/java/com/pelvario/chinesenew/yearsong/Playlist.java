/*
 * Keeps an ordered list of tracks with a current index, shuffle and repeat modes, and the player
 * state last reported, and decides which track comes next or before. previous and advance walk a
 * play order: the shuffled array from shuffle() in SHUFFLE mode and list order otherwise, wrapping
 * or stopping as the reason and repeat mode require. PlaylistExpander gathers tracks from resource
 * arrays and m3u files and builds a Playlist. PlaylistLoader writes a Playlist to a JSON file
 * through toJson and reads one back through fromJson, and load has to run before getPlaylist.
 */
package com.pelvario.chinesenew.yearsong;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Ordered track list with a current index, modes and the last player state. Built from the four
 * track arrays by PlaylistExpander, stored as JSON by PlaylistLoader.
 */
public class Playlist {
    /**
     * SHUFFLE only changes the order that previous and advance walk, through playOrder(); the
     * tracks list itself is never reordered.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK holds the index only on COMPLETED advances; ALL_TRACKS wraps a COMPLETED advance
     * past the end back to the first track in play order.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL always wraps around; COMPLETED (a track ended) follows the repeat mode. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Identity of the playlist: of the header fields, isSamePlaylist and isEqualTo compare only
     * this one.
     */
    public String id;
    public String name;
    /**
     * AudioService opens asset tracks as folder + "/" + uri.
     */
    public String folder;
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Mirror of the service state, set by AudioService.setState and read by the list adapter; it
     * is also saved in the JSON file.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Null until shuffle(); read only in SHUFFLE mode, and only while its length still equals the
     * track count.
     */
    private int[] playOrder;
    // Header metadata, copied by the managers and kept in the JSON file.
    public String description, version, author, category, sortOrder, sourceType, targetPackage, targetKind, genre,
            year, album, artist, options, sourceId, sourceName, sourceTitle, link, artwork;
    public long createdAt, modifiedAt, updatedAt, fileSize;
    public int flags;
    /**
     * -1 means no current track; setCurrentIndex stores any value, so getCurrentItem is null for
     * an index out of range.
     */
    private int currentIndex = -1;

    /** True when some track type asks the manager to expand the entry. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // A type name that is not an AudioItem.TrackType constant makes valueOf throw
        // IllegalArgumentException here.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (parseType(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Debug hook called before comparisons; changes nothing. */
    public static void verifyState() {
    }

    public int size() {
        return tracks.size();
    }

    public AudioItem getItem(int i) {
        // Out-of-range indexes, -1 included, give null, which AudioService.play treats as the end
        // of playback.
        return isValidIndex(i) ? tracks.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < tracks.size();
    }

    public boolean isCurrentIndex(int i) {
        // An invalid index is never current, even when currentIndex holds that same stale value.
        return isValidIndex(i) && i == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // The first match wins when the same track appears more than once.
            if (tracks.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // TextUtils.equals is null-safe, so a null uri matches a track whose uri is null.
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists that both have null ids also count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Same playlist, same tracks in the same order and the same current track. */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) other;
        return isSamePlaylist(p) && currentIndex == p.currentIndex && hasSameTracks(p);
    }

    /** Same tracks in the same order, and the same shuffled play order. */
    public boolean hasSameTracks(Playlist other) {
        // Arrays.equals treats two null play orders as equal, but a shuffled and an unshuffled
        // copy, or two different draws, as different.
        if (other == null || other.size() != size() || !Arrays.equals(playOrder, other.playOrder)) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameTrack(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order for SHUFFLE; the list itself keeps its order, so its rows stay put. */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
        // Each call draws a fresh random permutation of 0..size-1, for example [2, 0, 1] for three
        // tracks.
        Collections.shuffle(order);
        playOrder = new int[order.size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = order.get(i);
        }
    }

    /** List indexes in play order: the shuffled one in SHUFFLE mode, else the list's own. */
    private int[] playOrder() {
        // Example: three tracks with playOrder [2, 0, 1] give that array in SHUFFLE and [0, 1, 2]
        // in SEQUENTIAL; once a fourth track is added, the stale length makes SHUFFLE fall back to
        // [0, 1, 2, 3].
        if (shuffleMode == ShuffleMode.SHUFFLE && playOrder != null && playOrder.length == tracks.size()) {
            return playOrder;
        }
        int[] order = new int[tracks.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) {
                return p;
            }
        }
        // -1 when the index is not in the order, as for currentIndex -1.
        return -1;
    }

    public void previous() {
        if (!tracks.isEmpty()) {
            int[] order = playOrder();
            int p = positionOf(order, currentIndex);
            // Steps back one place in play order, wrapping from the first to the last. With order
            // [2, 0, 1] and current 2 (p = 0) the new index is 1, and with no current track (p =
            // -1) it is also the last entry, 1.
            currentIndex = order[p > 0 ? p - 1 : order.length - 1];
        }
    }

    /** At the end of the list a COMPLETED advance without ALL_TRACKS leaves no current track (-1). */
    public void advance(AdvanceReason reason) {
        // MANUAL ignores ONE_TRACK and always moves; a COMPLETED advance under ONE_TRACK returns
        // with the index unchanged, so the same track replays.
        if (tracks.isEmpty() || (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK)) {
            return;
        }
        int[] order = playOrder();
        // With no current track, positionOf gives -1, so p is 0 and the first track in play order
        // is chosen.
        int p = positionOf(order, currentIndex) + 1;
        if (p < order.length) {
            currentIndex = order[p];
        } else {
            // Example: three tracks in list order with current 2 give p = 3; MANUAL or ALL_TRACKS
            // then gives 0, while COMPLETED with OFF gives -1.
            currentIndex = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? order[0] : -1;
        }
    }

    private static AudioItem.TrackType parseType(String token) {
        // Locale.US keeps the uppercasing independent of the device language; a Turkish locale,
        // for example, would turn i into a dotted capital.
        return AudioItem.TrackType.valueOf(token.trim().toUpperCase(Locale.US));
    }

    private static String folderOf(String key) {
        int slash = key != null ? key.indexOf('/') : -1;
        // "rock/hits" gives "rock", a key with no slash is returned whole, and null stays null.
        return slash >= 0 ? key.substring(0, slash) : key;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key put with a null value, so fromJson's optString(..., null) reads
        // unset strings back as null.
        json.put("id", id).put("name", name).put("folder", folder).put("ownerClassName", ownerClassName);
        json.put("source", source.name()).put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name());
        json.put("playbackState", playbackState.name()).put("currentIndex", currentIndex);
        json.put("description", description).put("version", version).put("author", author).put("category", category);
        json.put("sortOrder", sortOrder).put("sourceType", sourceType).put("targetPackage", targetPackage);
        json.put("targetKind", targetKind).put("genre", genre).put("year", year).put("album", album).put("artist", artist);
        json.put("options", options).put("sourceId", sourceId).put("sourceName", sourceName);
        json.put("sourceTitle", sourceTitle).put("link", link).put("artwork", artwork).put("createdAt", createdAt);
        json.put("modifiedAt", modifiedAt).put("updatedAt", updatedAt).put("fileSize", fileSize).put("flags", flags);
        JSONArray items = new JSONArray();
        for (AudioItem item : tracks) {
            // Each item keeps its type name, which fromJson requires; the other item fields are
            // optional.
            items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        return json.put("items", items);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        p.id = json.optString("id", null);
        p.name = json.optString("name", null);
        p.folder = json.optString("folder", null);
        p.ownerClassName = json.optString("ownerClassName", null);
        // source, shuffleMode, repeatMode, playbackState, currentIndex and items are required:
        // getString, getInt and getJSONArray throw JSONException when one is missing.
        p.source = PlaylistSource.valueOf(json.getString("source"));
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
        // Restored as saved, -1 included, without checking it against the items.
        p.currentIndex = json.getInt("currentIndex");
        p.description = json.optString("description", null);
        p.version = json.optString("version", null);
        p.author = json.optString("author", null);
        p.category = json.optString("category", null);
        p.sortOrder = json.optString("sortOrder", null);
        p.sourceType = json.optString("sourceType", null);
        p.targetPackage = json.optString("targetPackage", null);
        p.targetKind = json.optString("targetKind", null);
        p.genre = json.optString("genre", null);
        p.year = json.optString("year", null);
        p.album = json.optString("album", null);
        p.artist = json.optString("artist", null);
        p.options = json.optString("options", null);
        p.sourceId = json.optString("sourceId", null);
        p.sourceName = json.optString("sourceName", null);
        p.sourceTitle = json.optString("sourceTitle", null);
        p.link = json.optString("link", null);
        p.artwork = json.optString("artwork", null);
        // Missing numbers read as 0.
        p.createdAt = json.optLong("createdAt");
        p.modifiedAt = json.optLong("modifiedAt");
        p.updatedAt = json.optLong("updatedAt");
        p.fileSize = json.optLong("fileSize");
        p.flags = json.optInt("flags");
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            // The item type is required, like the header enums; uri, title and description may be
            // null.
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            p.tracks.add(item);
        }
        return p;
    }

    /**
     * Builds a playlist: on the screen side from the four resource arrays (addTracks), on the
     * manager side from the same arrays with each "playlist" entry replaced by the entries of
     * its m3u file (expand, on a worker thread).
     */
    public static class PlaylistExpander {
        /**
         * Becomes the playlist id; when folder is null, the part of the key before its first slash
         * is used as the asset folder.
         */
        public String key;
        public String name;
        public String folder;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> tracks = new ArrayList<AudioItem>();
        public String description, version, author, category, sortOrder, sourceType, targetPackage, targetKind, genre,
                year, album, artist, options, sourceId, sourceName, sourceTitle, link, artwork;
        public long createdAt, modifiedAt, updatedAt, fileSize;
        public int flags;
        /**
         * The three flags are volatile, so a thread polling isPending, isRunning or isCancelled
         * sees the expanding thread's writes.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set only by an IOException in expand; build then returns null.
         */
        private boolean failed;

        /**
         * Leaves key, name and folder null, so build gives a playlist with a null id and folder
         * unless those fields are set.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /** Reads the four arrays; "playlist" entries are kept for the manager to expand. */
        public PlaylistExpander addTracks(Context c, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            String[] files = c.getResources().getStringArray(filesResId);
            String[] titles = c.getResources().getStringArray(titlesResId);
            String[] descriptions = c.getResources().getStringArray(descriptionsResId);
            String[] types = c.getResources().getStringArray(typesResId);
            // The four arrays are read in parallel by position, so titles, descriptions and types
            // need at least as many entries as files.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
            }
            return this;
        }

        /** Adds the tracks, reading the m3u of each "playlist" entry; a failed read fails the build. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            // A fresh list holding the tracks already added, so the expanded entries follow them
            // and a list taken from the field earlier is not changed.
            tracks = new ArrayList<AudioItem>(tracks);
            try {
                // cancel is seen only between entries; a cancelled run keeps what it added and is
                // not marked failed, so build still returns the partial list.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = parseType(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addM3u(files[i], descriptions[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private void addM3u(String uri, String description) throws IOException {
            boolean remote = uri.startsWith("http://") || uri.startsWith("https://");
            // http and https lists are opened as URLs; anything else is an asset under folder().
            InputStream in = remote ? new URL(uri).openStream()
                    : AndromoApplication.getAppContext().getAssets().open(folder() + "/" + uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Keeps the text after the first comma as the title of the next entry:
                        // "#EXTINF:215,Intro" gives "Intro". With no comma, indexOf is -1, so the
                        // whole line becomes the title.
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Entries of a remote list are URLs, relative ones resolved against the list.
                        String file = remote ? new URL(new URL(uri), line).toString() : line;
                        // Entries with no #EXTINF before them use their own line as title; every
                        // entry gets the list's description and is typed URL when the list is
                        // remote, ASSET otherwise.
                        tracks.add(new AudioItem(file, title != null ? title : line, description,
                                remote ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET));
                        // Reset so a title applies to one entry only.
                        title = null;
                    }
                }
            } finally {
                // Closing the reader closes the underlying stream too.
                reader.close();
            }
        }

        private String folder() {
            return folder != null ? folder : folderOf(key);
        }

        /** The playlist, or null when an m3u could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = key;
            p.name = name;
            // folder() resolves a null folder from key here, so AudioService looks for assets
            // under the key's first path part.
            p.folder = folder();
            p.ownerClassName = ownerClassName;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Copied so later changes to the expander's list do not reach the built playlist.
            p.tracks = new ArrayList<AudioItem>(tracks);
            p.description = description;
            p.version = version;
            p.author = author;
            p.category = category;
            p.sortOrder = sortOrder;
            p.sourceType = sourceType;
            p.targetPackage = targetPackage;
            p.targetKind = targetKind;
            p.genre = genre;
            p.year = year;
            p.album = album;
            p.artist = artist;
            p.options = options;
            p.sourceId = sourceId;
            p.sourceName = sourceName;
            p.sourceTitle = sourceTitle;
            p.link = link;
            p.artwork = artwork;
            p.createdAt = createdAt;
            p.modifiedAt = modifiedAt;
            p.updatedAt = updatedAt;
            p.fileSize = fileSize;
            p.flags = flags;
            return p;
        }

        public void cancel() {
            // Only the loop in expand reads this; a read of an m3u already under way runs to its
            // end.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Made but not yet expanding. */
        public boolean isPending() {
            return pending;
        }
    }

    /**
     * Reads (load, then getPlaylist) or writes (save) a playlist as a JSON file in the app's files
     * directory. lastModified is the save time kept in the file.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCEL }

        public volatile CancelMode cancelMode = CancelMode.NONE;
        public long lastModified;
        /**
         * Read only by save.
         */
        private final Playlist playlist;
        /**
         * Set by load and read by getPlaylist, so load must run first.
         */
        private JSONObject json;
        private volatile boolean reading;
        private volatile boolean writing;
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no file; a file that is not JSON sets hasFailed(). */
        public void load(Context c, String filename) throws IOException {
            reading = true;
            try {
                InputStream in = c.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Stops at -1, the end of stream; a zero-byte read cannot happen with a
                    // non-empty buffer.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without lastModified fails the same way as one that is not JSON.
                lastModified = json.getLong("lastModified");
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                reading = false;
            }
        }

        public Playlist getPlaylist(Context c) throws IOException {
            try {
                // A missing required key is rethrown as IOException, so callers deal with one
                // exception type.
                return fromJson(json);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context c, String filename) throws IOException {
            writing = true;
            try {
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // The save time goes into the JSON as lastModified, which load reads back into
                    // the field.
                    out.write(playlist.toJson().put("lastModified", System.currentTimeMillis()).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Wrapped so that callers of save handle only IOException.
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }

        public boolean cancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }
    }
}
