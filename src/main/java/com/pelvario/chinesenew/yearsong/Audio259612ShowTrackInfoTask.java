package com.pelvario.chinesenew.yearsong;

/**
 * Fallback with no track data: keeps the item title and description and empties every other info field.
 */
final class Audio259612ShowTrackInfoTask implements Runnable {
	final Audio259612 owner;
	final AudioItem item;

	Audio259612ShowTrackInfoTask(final Audio259612 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.updateSeekBar();
		owner.trackInfoTitle = item.title;
		owner.trackInfoYear = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
