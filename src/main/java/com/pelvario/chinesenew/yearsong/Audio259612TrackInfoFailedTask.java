/*
 * Runnable for a failed track info fetch: drops dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

final class Audio259612TrackInfoFailedTask implements Runnable {
	final Audio259612 owner;

	Audio259612TrackInfoFailedTask(final Audio259612 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
