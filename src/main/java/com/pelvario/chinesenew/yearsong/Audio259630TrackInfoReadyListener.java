/*
 * Runs on the main thread with the tags a TrackInfoTask read for one item, fills the owner's track
 * info fields, and swaps progress dialog 3 for info dialog 2.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259630TrackInfoReadyListener
	implements TrackInfoTask.Listener
{


	@Override
	public final void onTrackInfo(AudioInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		
		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year instead of leaving an earlier track's values.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		// Here the seek bar updates after the fields are set, unlike the show task, which does it
		// first.
		owner.updateSeekBar();
		owner.showDialog(2);
	}

	Audio259630TrackInfoReadyListener(Audio259630 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final Audio259630 owner;
	final AudioItem item;
}
