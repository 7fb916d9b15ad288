/*
 * Runnable that reports a failed track-info lookup on Audio259622: it removes dialog 3, then shows
 * the unable_to_get_track_info string as a long toast.
 */
package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

final class Audio259622TrackInfoFailedTask implements Runnable {
    final Audio259622 outer;

    Audio259622TrackInfoFailedTask(final Audio259622 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
