/*
 * TrackInfoTask listener that closes dialog 3, stops the refresh progress, copies the item's title
 * and description plus the AudioInfo's tag fields into the owner, then opens dialog 2.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259607TrackInfoReadyListener implements TrackInfoTask.Listener {
   final Audio259607 owner;
   final AudioItem item;

   Audio259607TrackInfoReadyListener(Audio259607 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(AudioInfo nfo) {
      this.owner.removeDialog(3);
      this.owner.stopRefreshProgress();
      this.owner.trackTitle = this.item.title;
      // With a null AudioInfo, artist, album and year become empty strings rather than keeping
      // earlier values.
      if(nfo != null) {
         this.owner.trackArtist = nfo.artist;
         this.owner.trackAlbum = nfo.album;
         this.owner.trackYear = nfo.year;
      } else {
         this.owner.trackArtist = "";
         this.owner.trackAlbum = "";
         this.owner.trackYear = "";
      }

      this.owner.trackShoutcast = "";
      this.owner.trackDescription = this.item.description;
      this.owner.setUpTrackList();
      this.owner.showingTrackInfo = true;
      this.owner.setUpSeekBar();
      this.owner.showDialog(2);
   }
}
