/*
 * TrackInfoTask listener for one AudioItem: it removes dialog 3, stops the refresh animation,
 * copies the item's title and description and the AudioInfo's artist, album and year into the
 * owner, refreshes the playlist adapter and seek bar, and shows dialog 2.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259613TrackInfoReadyListener
        implements TrackInfoTask.Listener
{

    final Audio259613 owner;

    final AudioItem item;

    Audio259613TrackInfoReadyListener(final Audio259613 audio259613, final AudioItem audioitem) {
        super();
        this.owner = audio259613;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(final AudioInfo trackinfo) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // A null AudioInfo still leads to the dialog, with the three tag fields as empty strings.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistAdapter();
        owner.showingTrackInfo = true;
        owner.updateSeekBar();
        owner.showDialog(2);
    }
}
