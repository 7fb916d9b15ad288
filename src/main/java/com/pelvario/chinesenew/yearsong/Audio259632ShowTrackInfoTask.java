/*
 * Replaces progress dialog 3 with info dialog 2 for an item that has no tags, showing only its
 * title and description.
 */
package com.pelvario.chinesenew.yearsong;

/**
 * Can't process the track, but we'll still show whatever we have.
 */
final class Audio259632ShowTrackInfoTask implements Runnable {
	final Audio259632 activity;
	final AudioItem item;

	Audio259632ShowTrackInfoTask(final Audio259632 activity,
		final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		// The seek bar updates before the fields change here; the ready listener updates it after.
		activity.updateSeekBar();

		activity.trackInfoTitle = item.title;
		// These activity fields keep the previous track's tags unless blanked.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshList();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
