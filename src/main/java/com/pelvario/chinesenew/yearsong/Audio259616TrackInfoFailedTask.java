package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

final class Audio259616TrackInfoFailedTask
    implements Runnable
{

    final Audio259616 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio259616TrackInfoFailedTask(Audio259616 outer)
    {
        this$0 = outer;
    }
}
