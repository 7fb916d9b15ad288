/*
 * Runnable that tells the user a track-info lookup failed on Audio259630; it opens no other dialog
 * and changes none of the owner's track fields.
 */
package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

final class Audio259630TrackInfoFailedTask
	implements Runnable
{


	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Closes dialog 3 and shows a long toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio259630TrackInfoFailedTask(Audio259630 owner)
	{
		this.owner = owner;
	}

	final Audio259630 owner;
}
