/*
 * Handles a failed track info lookup by closing dialog 3 and showing a long toast; the owner's
 * info fields and flags stay unchanged.
 */
package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

final class Audio259613TrackInfoFailedTask
        implements Runnable
{

    final Audio259613 owner;

    Audio259613TrackInfoFailedTask(final Audio259613 audio259613) {
        super();
        this.owner = audio259613;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
