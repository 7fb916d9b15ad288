/*
 * Shows info dialog 2 with only the item's title and description after removing progress dialog 3
 * and the refresh indicator.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259630ShowTrackInfoTask
	implements Runnable
{


	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.updateSeekBar();
		owner.trackInfoTitle = item.title;
		// Tag fields on the owner persist between items, so they are blanked here.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio259630ShowTrackInfoTask(Audio259630 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final Audio259630 owner;
	final AudioItem item;
}
