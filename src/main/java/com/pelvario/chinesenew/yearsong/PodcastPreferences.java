package com.pelvario.chinesenew.yearsong;

import android.content.Context;

/**
 * Player type preference; streaming is the only type.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
