/*
 * Runnable that reports a failed track-info lookup on Audio259635 with a long
 * unable_to_get_track_info toast, without opening a dialog or changing track fields.
 */
package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

final class Audio259635TrackInfoFailedTask implements Runnable {
	final Audio259635 audio;

	Audio259635TrackInfoFailedTask(Audio259635 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
	    // Dismisses dialog 3.
	    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
}
