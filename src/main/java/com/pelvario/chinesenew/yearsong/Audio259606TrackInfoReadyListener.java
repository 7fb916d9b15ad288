/*
 * TrackInfoTask listener that fills the owner's track info fields for one AudioItem and then shows
 * dialog 2; title and description come from the item, and artist, album and year come from the
 * AudioInfo when one arrives.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259606TrackInfoReadyListener implements TrackInfoTask.Listener {
   final Audio259606 owner;
   final AudioItem item;

   Audio259606TrackInfoReadyListener(Audio259606 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(AudioInfo nfo) {
      this.owner.removeDialog(3);
      this.owner.stopRefreshAnimation();
      this.owner.trackInfoTitle = this.item.title;
      // A null AudioInfo still opens the dialog, with the three tag fields set to empty strings.
      if(nfo != null) {
         this.owner.trackInfoArtist = nfo.artist;
         this.owner.trackInfoAlbum = nfo.album;
         this.owner.trackInfoYear = nfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.setupRecyclerView();
      this.owner.showingTrackInfo = true;
      this.owner.refreshPlaybackUi();
      this.owner.showDialog(2);
   }
}
