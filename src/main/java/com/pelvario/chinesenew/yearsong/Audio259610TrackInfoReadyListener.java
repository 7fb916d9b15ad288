package com.pelvario.chinesenew.yearsong;

/** Shows the track info dialog once the track info has been fetched. */
final class Audio259610TrackInfoReadyListener implements TrackInfoTask.Listener {
    final Audio259610 owner;
    final AudioItem item;

    Audio259610TrackInfoReadyListener(Audio259610 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioInfo result) {
        // dialog 3 is shown while the track info loads
        owner.removeDialog(3);
        owner.stopRefreshSpinner();

        // Title and description always come from the item. Only artist, album and year come from
        // the result.
        owner.trackInfoTitle = item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            // A null result blanks these fields so values from a previously shown track do not
            // remain.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateRecyclerView();

        // The flag and the fields are set before dialog 2 is shown, so the dialog is built from
        // the new values.
        owner.showingTrackInfo = true;
        owner.bindSeekBar();
        // dialog 2 shows the track info
        owner.showDialog(2);
    }
}
