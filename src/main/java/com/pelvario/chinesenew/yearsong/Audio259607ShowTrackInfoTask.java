/*
 * Runnable that opens dialog 2 for one AudioItem with no tag data, keeping only the item's title
 * and description and clearing the other track fields.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259607ShowTrackInfoTask implements Runnable {
   final Audio259607 owner;
   final AudioItem item;

   Audio259607ShowTrackInfoTask(Audio259607 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.stopRefreshProgress();
      // setUpSeekBar runs before any field changes, unlike the listener path, which calls it after
      // showingTrackInfo is set.
      this.owner.setUpSeekBar();
      this.owner.trackTitle = this.item.title;
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
      this.owner.trackShoutcast = "";
      this.owner.trackDescription = this.item.description;
      this.owner.setUpTrackList();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
