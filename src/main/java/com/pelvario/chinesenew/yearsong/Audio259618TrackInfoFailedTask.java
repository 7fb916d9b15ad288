/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info text.
 */
package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

final class Audio259618TrackInfoFailedTask implements Runnable {
    final Audio259618 owner;

    Audio259618TrackInfoFailedTask(Audio259618 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
