package com.pelvario.chinesenew.yearsong;

final class Audio259618TrackInfoReadyListener implements TrackInfoListener {
    final AudioItem item;
    final Audio259618 owner;

    Audio259618TrackInfoReadyListener(Audio259618 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio259618.access$5100(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so no values from an earlier track
        // remain.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked here.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio259618.access$4900(this.owner);
        // showingTrackInfo is set before showDialog is called.
        this.owner.showingTrackInfo = true;
        Audio259618.access$5300(this.owner);
        this.owner.showDialog(2);
    }
}
