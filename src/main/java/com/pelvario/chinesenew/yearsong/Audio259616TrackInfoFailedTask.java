/*
 * When track info cannot be fetched, closes dialog 3 and shows a long toast; no track info field
 * or flag on the owner changes.
 */
package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

final class Audio259616TrackInfoFailedTask
    implements Runnable
{

    final Audio259616 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio259616TrackInfoFailedTask(Audio259616 outer)
    {
        owner = outer;
    }
}
