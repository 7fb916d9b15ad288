package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

/** Reports that the track info could not be fetched. */
final class Audio259610TrackInfoFailedTask implements Runnable {
    final Audio259610 owner;

    Audio259610TrackInfoFailedTask(Audio259610 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // dialog 3 is shown while the track info loads
        owner.removeDialog(3);

        // No track info fields or flags change here, so values from the previous track stay as
        // they were.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
