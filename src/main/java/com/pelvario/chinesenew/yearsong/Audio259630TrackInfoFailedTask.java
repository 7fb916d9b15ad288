package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

final class Audio259630TrackInfoFailedTask
	implements Runnable
{


	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Closes dialog 3 and shows a long toast, since 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	Audio259630TrackInfoFailedTask(Audio259630 owner)
	{
		this.owner = owner;
	}

	final Audio259630 owner;
}
