package com.pelvario.chinesenew.yearsong;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio259610ShowTrackInfoTask implements Runnable {
    final Audio259610 owner;
    final AudioItem item;

    Audio259610ShowTrackInfoTask(Audio259610 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3 is shown while the track info loads
        owner.removeDialog(3);
        owner.stopRefreshSpinner();
        // Unlike the TrackInfoListener path, bindSeekBar runs here before the fields are
        // filled.
        owner.bindSeekBar();

        owner.trackInfoTitle = item.title;
        // Same fields as a null TrackInfo result: everything except the item's own title and
        // description is blank.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateRecyclerView();

        owner.showingTrackInfo = true;
        // dialog 2 shows the track info
        owner.showDialog(2);
    }
}
