package com.pelvario.chinesenew.yearsong;

final class Audio259635TrackInfoReadyListener implements TrackInfoTask.Listener {
	final Audio259635 audio;
	final AudioItem item;

	Audio259635TrackInfoReadyListener(Audio259635 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioInfo info) {
		// Removes dialog 3 before dialog 2 is shown. A null info blanks artist, album and year so
		// values from an earlier track are not shown.
		this.audio.removeDialog(3);
	    this.audio.stopRefreshAnimation();
	    this.audio.trackInfoTitle = this.item.title;
	    if (info != null)
	    {
	      this.audio.trackInfoArtist = info.artist;
	      this.audio.trackInfoAlbum = info.album;
	      this.audio.trackInfoYear = info.year;
	    } else {
	      this.audio.trackInfoArtist = "";
	      this.audio.trackInfoAlbum = "";
	      this.audio.trackInfoYear = "";
	    }
	    this.audio.trackInfoShoutcast = "";
	    this.audio.trackInfoDescription = this.item.description;
	    this.audio.refreshList();
	    // Set before showDialog(2) so the dialog sees the flag.
	    this.audio.showingTrackInfo = true;
	    this.audio.updateSeekBar();
	    this.audio.showDialog(2);
	  }
}
