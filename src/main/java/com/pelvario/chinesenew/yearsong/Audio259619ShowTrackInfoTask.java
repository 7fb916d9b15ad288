/*
 * Opens the info dialog for an item when no tag data is used, keeping only its title and
 * description.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259619ShowTrackInfoTask implements Runnable {
        final Audio259619 outer;
		private final AudioItem item;

		Audio259619ShowTrackInfoTask(Audio259619 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		
		@Override
		public void run() {
			{
				// Show the track info without the extra details.
				outer.removeDialog(3);
				outer.stopRefreshSpinner();
				outer.bindSeekBar();
				outer.infoTitle = item.title;
				// Cleared so that values from a track shown earlier do not appear in dialog 2.
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoYear = "";
				outer.infoShoutcast = "";
				outer.infoDescription = item.description;
				
				outer.setupPlaylistAdapter();
				
				outer.showingTrackInfo = true;
				outer.showDialog(2);	
			}	
	
		}
};
