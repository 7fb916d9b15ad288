/*
 * Runnable for a failed track info fetch that removes dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

final class Audio259619TrackInfoFailedTask  implements Runnable {
        final Audio259619 outer;

		Audio259619TrackInfoFailedTask(Audio259619 owner) {
			outer = owner;
		}
		
		@Override
		public void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
};
