/*
 * Runnable that opens dialog 2 for one AudioItem with no tag data, keeping the item's title and
 * description and clearing artist, album, year and shoutcast.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259622ShowTrackInfoTask implements Runnable {
    final Audio259622 outer;
    final AudioItem item;

    Audio259622ShowTrackInfoTask(final Audio259622 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.hideRefreshAction();
        // The seek bar is updated before any field changes, unlike the listener path.
        this.outer.updateSeekBar();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.refreshAdapter();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
