package com.pelvario.chinesenew.yearsong;

final class Audio259612$17 implements TrackInfoListener {
	final Audio259612 owner;
	final AudioItem item;

	Audio259612$17(final Audio259612 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		Audio259612.access$5100(owner);
		owner.infoItemName = item.name;
		// A null info still shows the dialog, with title, artist and album left empty.
		if (info != null) {
			owner.infoTitle = info.title;
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
		} else {
			owner.infoTitle = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		owner.infoExtra = "";
		owner.infoItemPath = item.path;
		Audio259612.access$4900(owner);
		// The flag is set only after every info field is filled.
		owner.trackInfoReady = true;
		Audio259612.access$5300(owner);
		// The dialog is shown last, once the fields and flag are set.
		owner.showDialog(2);
	}
}
