/*
 * TrackInfoTask listener that fills the owner's track info fields from one AudioItem and its
 * fetched AudioInfo, then shows dialog 2.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259612TrackInfoReadyListener implements TrackInfoTask.Listener {
	final Audio259612 owner;
	final AudioItem item;

	Audio259612TrackInfoReadyListener(final Audio259612 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final AudioInfo info) {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with year, artist and album left empty.
		if (info != null) {
			owner.trackInfoYear = info.year;
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
		} else {
			owner.trackInfoYear = "";
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// refreshPlaylistAdapter and updateSeekBar both run after the fields are filled and before
		// dialog 2 appears; updateSeekBar also follows setting showingTrackInfo.
		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.updateSeekBar();
		owner.showDialog(2);
	}
}
