package com.pelvario.chinesenew.yearsong;

/**
 * Fallback with no track data: keeps the item name and path and empties every other info field.
 */
final class Audio259612$18 implements Runnable {
	final Audio259612 owner;
	final AudioItem item;

	Audio259612$18(final Audio259612 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio259612.access$5100(owner);
		Audio259612.access$5300(owner);
		owner.infoItemName = item.name;
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoExtra = "";
		owner.infoItemPath = item.path;
		Audio259612.access$4900(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
