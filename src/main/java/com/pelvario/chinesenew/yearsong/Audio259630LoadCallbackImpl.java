/*
 * Hands an AudioLoader status result for one item to the owning screen; after a failure, onError
 * runs first and onLoaded then gets TrackInfo2.empty().
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259630LoadCallbackImpl
	implements AudioLoader.LoadCallback
{


	@Override
	public final void onLoaded(TrackInfo2 content)
	{
		owner.showTrackInfo(item, content);
	}


	@Override
	public final void onError(String error, int code)
	{
		switch (code)
		{
		// Only -1 (no status page) and -3 (page not a status line) keep the stream URI; -2 is
		// ignored.
		case -3:
		case -1:
			owner.lastBadHtml = error;
			break;
		default:
			break;
		}
	}

	Audio259630LoadCallbackImpl(Audio259630 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final Audio259630 owner;
	final AudioItem item;
}
