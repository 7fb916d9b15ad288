/*
 * Shows the track info dialog for an item using only its own title and description: it removes
 * dialog 3, sets up the seek bar, blanks the artist, album, year and shoutcast fields, refreshes
 * the list and shows dialog 2.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259618ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio259618 owner;

    Audio259618ShowTrackInfoTask(Audio259618 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideRefreshAction();
        this.owner.setupSeekBar();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshList();
        // The flag is set before showDialog, so it is already true when the dialog opens.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
