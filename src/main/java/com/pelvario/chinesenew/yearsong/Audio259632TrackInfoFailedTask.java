package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */
final class Audio259632TrackInfoFailedTask implements Runnable {
	final Audio259632 activity;

	Audio259632TrackInfoFailedTask(final Audio259632 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Only dialog 3 is removed here; no track info dialog opens on this path.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
