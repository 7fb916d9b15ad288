/*
 * TrackInfoTask listener that writes one AudioItem's title and description and the fetched artist,
 * album and year into the owner's info fields, then shows dialog 2.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259619TrackInfoReadyListener implements TrackInfoTask.Listener {
        final Audio259619 outer;
		private final AudioItem item;

		Audio259619TrackInfoReadyListener(Audio259619 owner, AudioItem item) {
			outer = owner;
			this.item = item;
		}
		
		@Override
		public void onTrackInfo(AudioInfo info) {
			outer.removeDialog(3);
			outer.stopRefreshSpinner();
			outer.infoTitle = item.title;
			// A null AudioInfo gives empty strings for artist, album and year.
			if (info != null) {
				outer.infoArtist = info.artist;
				outer.infoAlbum = info.album;
				outer.infoYear = info.year;
			} else {
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoYear = "";
			}
			outer.infoShoutcast = "";
			outer.infoDescription = item.description;
	
			outer.setupPlaylistAdapter();
			outer.showingTrackInfo = true;
			outer.bindSeekBar();
			outer.showDialog(2);
		}
};
