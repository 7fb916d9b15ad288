package com.pelvario.chinesenew.yearsong;

final class Audio259635$17 implements InfoCallback {
	final Audio259635 audio;
	final AudioItem item;

	Audio259635$17(Audio259635 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(AudioInfo info) {
		// Removes dialog 3 before dialog 2 is shown. A null info blanks artist, album and genre so
		// values from an earlier track are not shown.
		this.audio.removeDialog(3);
	    Audio259635.access$5100(this.audio);
	    this.audio.trackTitle = this.item.title;
	    if (info != null)
	    {
	      this.audio.trackArtist = info.artist;
	      this.audio.trackAlbum = info.album;
	      this.audio.trackGenre = info.genre;
	    } else {
	      this.audio.trackArtist = "";
	      this.audio.trackAlbum = "";
	      this.audio.trackGenre = "";
	    }
	    this.audio.trackComment = "";
	    this.audio.trackDescription = this.item.description;
	    Audio259635.access$4900(this.audio);
	    // Set before showDialog(2) so the dialog sees the flag.
	    this.audio.trackInfoShown = true;
	    Audio259635.access$5300(this.audio);
	    this.audio.showDialog(2);
	  }
}
