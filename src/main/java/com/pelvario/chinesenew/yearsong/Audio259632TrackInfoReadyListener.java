/*
 * Runs on the main thread when a TrackInfoTask finishes for one item: it drops progress dialog 3,
 * copies the tags into the activity's fields and opens dialog 2.
 */
package com.pelvario.chinesenew.yearsong;

/**
 * Displays the track info once it is available.
 */
final class Audio259632TrackInfoReadyListener implements TrackInfoTask.Listener {
	final Audio259632 activity;
	final AudioItem item;

	Audio259632TrackInfoReadyListener(final Audio259632 activity,
		final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final AudioInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopRefreshAnimation();

		activity.trackInfoTitle = item.title;
		// TrackInfoTask passes an empty AudioInfo when tags cannot be read, so that case blanks
		// the fields through the first branch.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// readTags never sets AudioInfo.description, so the description comes from the item and
		// shoutcast is left blank.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshList();
		activity.showingTrackInfo = true;

		activity.updateSeekBar();
		activity.showDialog(2);
	}
}
