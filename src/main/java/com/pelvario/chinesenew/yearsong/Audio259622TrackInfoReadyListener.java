/*
 * TrackInfoTask listener that removes dialog 3, hides the refresh action, fills the owner's track
 * fields from one AudioItem and the fetched AudioInfo, refreshes the adapter and seek bar, and
 * shows dialog 2.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259622TrackInfoReadyListener implements TrackInfoTask.Listener {
    final Audio259622 outer;
    final AudioItem item;

    Audio259622TrackInfoReadyListener(final Audio259622 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final AudioInfo info) {
        this.outer.removeDialog(3);
        this.outer.hideRefreshAction();
        this.outer.trackTitle = this.item.title;
        // When the AudioInfo is null, artist, album and year are reset to empty strings rather
        // than keeping values from an earlier track.
        if (info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackYear = info.year;
        }
        else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.refreshAdapter();
        this.outer.showingTrackInfo = true;
        this.outer.updateSeekBar();
        this.outer.showDialog(2);
    }
}
