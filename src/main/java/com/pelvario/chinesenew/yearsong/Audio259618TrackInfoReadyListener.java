/*
 * Receives a TrackInfoTask result, removes dialog 3 and shows dialog 2. Artist, album and year
 * come from the result, or are blank when it is null, while the title and description always come
 * from the item.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259618TrackInfoReadyListener implements TrackInfoTask.Listener {
    final AudioItem item;
    final Audio259618 owner;

    Audio259618TrackInfoReadyListener(Audio259618 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.hideRefreshAction();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshList();
        this.owner.showingTrackInfo = true;
        // The seek bar is set up after the list refresh here, not before it as in
        // Audio259618ShowTrackInfoTask.
        this.owner.setupSeekBar();
        this.owner.showDialog(2);
    }
}
