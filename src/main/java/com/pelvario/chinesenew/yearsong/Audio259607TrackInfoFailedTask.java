/*
 * Failure path of the track info lookup: dismisses dialog 3 and shows a long toast without
 * changing any of the owner's track fields.
 */
package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

final class Audio259607TrackInfoFailedTask implements Runnable {
   final Audio259607 owner;

   Audio259607TrackInfoFailedTask(Audio259607 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 3 is closed and the failure reported.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
