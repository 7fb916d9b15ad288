/*
 * Routes a finished track info load for one AudioItem to the owner's showTrackInfo; on error it
 * may record the message in lastBadHtml.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259612LoadCallbackImpl implements AudioLoader.LoadCallback {
	final Audio259612 owner;
	final AudioItem item;

	Audio259612LoadCallbackImpl(final Audio259612 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String message, int code) {
		//only error codes -1 and -3 keep their message
		switch (code) {
			case -3:
			case -1:
				owner.lastBadHtml = message;
				break;
			// Other codes leave lastBadHtml with its previous value.
			default:
				break;
		}
	}
}
