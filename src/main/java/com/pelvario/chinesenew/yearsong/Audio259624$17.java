package com.pelvario.chinesenew.yearsong;

final class Audio259624$17 implements TrackInfoListener {
    Audio259624$17(
            Audio259624 parent,
            AudioItem item) {
        audio259624 = parent;
        item_ = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo results) {
        // Dialog 3 is removed and old values cleared before the new ones are set; dialog 2 is
        // shown only after every field is filled.
        audio259624.removeDialog(3);
        audio259624.clearTrackInfo();
        audio259624.trackInfoTitle = item_.title;
        // Null results leave artist, album and year as empty strings, never null.
        if (results != null) {
            audio259624.trackInfoArtist = results.artist;
            audio259624.trackInfoAlbum = results.album;
            audio259624.trackInfoYear = results.year;
        } else {
            audio259624.trackInfoArtist = "";
            audio259624.trackInfoAlbum = "";
            audio259624.trackInfoYear = "";
        }
        audio259624.trackInfoShoutcast = "";
        audio259624.trackInfoDescription = item_.description;
        audio259624.dismissProgressIndicator();
        audio259624.showingTrackInfo = true;
        audio259624.setStreamFilterSummary();
        audio259624.showDialog(2);
    }

    private final Audio259624 audio259624;
    private final AudioItem item_;

}
