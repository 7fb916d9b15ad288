package com.pelvario.chinesenew.yearsong;

/**
 * Shows the track info once the track data has been loaded.
 */
final class Audio259632LoadCallbackImpl implements AudioLoader.LoadCallback {
	final Audio259632 activity;
	final AudioItem item;

	Audio259632LoadCallbackImpl(final Audio259632 activity,
		final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo2 ar) {
		// Runs only after the track data has loaded.
		activity.showTrackInfo(item, ar);
	}

	@Override
	public final void onError(final String url, final int status) {
		switch (status) {
		// Only statuses -3 and -1 record the url in lastBadHtml; other codes change nothing.
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;

		default:
			// Don't need to worry about anything else.
		}
	}
}
