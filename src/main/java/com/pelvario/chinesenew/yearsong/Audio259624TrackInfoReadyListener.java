/*
 * TrackInfoTask listener bound to one Audio259624 and one AudioItem; title and description come
 * from the item, and artist, album and year from the fetched AudioInfo.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259624TrackInfoReadyListener implements TrackInfoTask.Listener {
    Audio259624TrackInfoReadyListener(
            Audio259624 parent,
            AudioItem item) {
        audio259624 = parent;
        item_ = item;
    }
    
    @Override
    public final void onTrackInfo(AudioInfo results) {
        // Dialog 3 is removed and the refresh spinner stopped before the new values are set; dialog 2 is
        // shown only after every field is filled.
        audio259624.removeDialog(3);
        audio259624.hideRefreshAction();
        audio259624.trackInfoTitle = item_.title;
        // A null AudioInfo still reaches the dialog, with the three tag fields set to empty
        // strings.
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
        audio259624.refreshList();
        audio259624.showingTrackInfo = true;
        // updateSeekBar runs after showingTrackInfo is set, unlike Audio259624ShowTrackInfoTask,
        // which calls it before the fields change.
        audio259624.updateSeekBar();
        audio259624.showDialog(2);
    }

    private final Audio259624 audio259624;
    private final AudioItem item_;

}
