package com.pelvario.chinesenew.yearsong;

final class Audio259624ShowTrackInfoTask
    implements Runnable {

    Audio259624ShowTrackInfoTask(
            Audio259624 parent,
            AudioItem audioItem) {
        audio259624 = parent;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows only the item's title and description. Unlike the TrackInfoTask.Listener
        // path, the seek bar is updated before the fields.
        audio259624.removeDialog(3);
        audio259624.hideRefreshAction();
        audio259624.updateSeekBar();
        audio259624.trackInfoTitle = item.title;
        audio259624.trackInfoArtist = "";
        audio259624.trackInfoAlbum = "";
        audio259624.trackInfoYear = "";
        audio259624.trackInfoShoutcast = "";
        audio259624.trackInfoDescription = item.description;
        audio259624.refreshList();
        audio259624.showingTrackInfo = true;
        audio259624.showDialog(2);
    }

    private final Audio259624 audio259624;
    private final AudioItem item;

}
