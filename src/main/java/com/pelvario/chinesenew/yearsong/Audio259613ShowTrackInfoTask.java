/*
 * Runnable that shows dialog 2 for one AudioItem without tag data, so title and description come
 * from the item and artist, album, year and shoutcast are emptied.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259613ShowTrackInfoTask
        implements Runnable
{

    final Audio259613 owner;

    final AudioItem item;

    Audio259613ShowTrackInfoTask(final Audio259613 audio259613, final AudioItem audioitem) {
        super();
        this.owner = audio259613;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        // updateSeekBar runs before the fields are set here, whereas the listener path calls it
        // after setting showingTrackInfo.
        owner.updateSeekBar();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // refreshPlaylistAdapter runs after every field is set, and showingTrackInfo becomes true
        // just before dialog 2 is requested.
        owner.refreshPlaylistAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
