package com.pelvario.chinesenew.yearsong;

import android.content.res.Resources;

/**
 * Tags of a file or asset. No field is null; an unknown tag is "". MediaMetadataRetriever has no
 * description tag, so description stays "".
 */
public class AudioInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";

    /**
     * One "Label: value" line for each of artist, album and year that is known.
     */
    public String getDetails(Resources res) {
        StringBuilder details = new StringBuilder();
        appendLine(details, res.getString(R.string.artist), artist);
        appendLine(details, res.getString(R.string.album), album);
        appendLine(details, res.getString(R.string.year), year);
        return details.toString();
    }

    private static void appendLine(StringBuilder details, String label, String value) {
        if (value.length() > 0) {
            details.append(label).append(": ").append(value).append('\n');
        }
    }
}
