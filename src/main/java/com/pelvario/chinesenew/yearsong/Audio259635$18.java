package com.pelvario.chinesenew.yearsong;

final class Audio259635$18 implements Runnable {
	final Audio259635 audio;
	final AudioItem item;

	Audio259635$18(Audio259635 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Used when no track info is available: artist, album and genre are blank, like the null
		// case in Audio259635$17.
		this.audio.removeDialog(3);
	    Audio259635.access$5100(this.audio);
	    // Runs before the fields are set, unlike in Audio259635$17.
	    Audio259635.access$5300(this.audio);
	    this.audio.trackTitle = this.item.title;
	    this.audio.trackArtist = "";
	    this.audio.trackAlbum = "";
	    this.audio.trackGenre = "";
	    this.audio.trackComment = "";
	    this.audio.trackDescription = this.item.description;
	    Audio259635.access$4900(this.audio);
	    this.audio.trackInfoShown = true;
	    this.audio.showDialog(2);
	  }
}
