/*
 * Callback for one AudioLoader request tied to a single AudioItem of Audio259635. A successful
 * load goes to showTrackInfoAsync together with that item.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259635LoadCallbackImpl implements AudioLoader.LoadCallback {
	final Audio259635 audio;
	final AudioItem item;

	Audio259635LoadCallbackImpl(Audio259635 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
		this.audio.showTrackInfoAsync(this.item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -1 and -3 record the message; every other code is ignored.
		switch (code)
	    {
	    default:
	      return;
	    case -1:
	    case -3:
	    }
	    // Reached only when the code falls out of the switch, because the default case returns
	    // first.
	    this.audio.lastBadHtml = message;
	}
}
