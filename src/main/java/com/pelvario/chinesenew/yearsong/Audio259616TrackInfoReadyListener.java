/*
 * TrackInfoTask listener that removes dialog 3, hides the refresh action, fills the owner's track
 * info fields from one AudioItem and the fetched AudioInfo, refreshes the list and seek bar, and
 * shows dialog 2.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259616TrackInfoReadyListener implements TrackInfoTask.Listener
{
    final Audio259616 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(AudioInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.trackInfoTitle = item.title;
        // Without an AudioInfo the artist, album and year fields are set to empty strings rather
        // than left unchanged.
        if(trackInfo != null)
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
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.bindSeekBar();
        owner.showDialog(2);
    }

    Audio259616TrackInfoReadyListener(Audio259616 outer, AudioItem audioItem)
    {
        owner = outer;
        item = audioItem;
    }
}
