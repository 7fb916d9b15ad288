/*
 * Runnable for a failed track info fetch: it removes dialog 3 from the Audio259624 owner and shows
 * a long toast with the unable_to_get_track_info text.
 */
package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

final class Audio259624TrackInfoFailedTask
    implements Runnable {

    Audio259624TrackInfoFailedTask(Audio259624 parent) {
        audio259624_ = parent;
    }

    @Override
    public final void run() {
        audio259624_.removeDialog(3);
        Toast.makeText(audio259624_, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio259624 audio259624_;

}
