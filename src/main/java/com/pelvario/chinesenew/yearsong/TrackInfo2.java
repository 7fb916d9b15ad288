package com.pelvario.chinesenew.yearsong;

/**
 * A live stream's status, as its SHOUTcast status page tells it. empty() is the shared "no status"
 * instance, which callers compare by reference.
 */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    TrackInfo2(String songTitle) {
        this.songTitle = songTitle;
    }

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
