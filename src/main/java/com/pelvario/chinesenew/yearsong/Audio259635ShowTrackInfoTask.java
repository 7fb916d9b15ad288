package com.pelvario.chinesenew.yearsong;

final class Audio259635ShowTrackInfoTask implements Runnable {
	final Audio259635 audio;
	final AudioItem item;

	Audio259635ShowTrackInfoTask(Audio259635 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Used when no track info is available: artist, album and year are blank, like the null
		// case in Audio259635TrackInfoReadyListener.
		this.audio.removeDialog(3);
	    this.audio.stopRefreshAnimation();
	    // Runs before the fields are set, unlike in Audio259635TrackInfoReadyListener.
	    this.audio.updateSeekBar();
	    this.audio.trackInfoTitle = this.item.title;
	    this.audio.trackInfoArtist = "";
	    this.audio.trackInfoAlbum = "";
	    this.audio.trackInfoYear = "";
	    this.audio.trackInfoShoutcast = "";
	    this.audio.trackInfoDescription = this.item.description;
	    this.audio.refreshList();
	    this.audio.showingTrackInfo = true;
	    this.audio.showDialog(2);
	  }
}
