/*
 * Runnable that reports a failed track-info lookup on Audio259621: it removes dialog 3, then shows
 * the unable_to_get_track_info string as a long toast.
 */
package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

final class Audio259621TrackInfoFailedTask
  implements Runnable
{
  final Audio259621 owner;

  Audio259621TrackInfoFailedTask(Audio259621 audio259621)
  {
    this.owner = audio259621;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
