/*
 * Runnable that shows dialog 2 for one AudioItem without tag data. Title and description come from
 * the item, and artist, album, year and shoutcast are set to empty strings.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259606ShowTrackInfoTask implements Runnable {
   final Audio259606 owner;
   final AudioItem item;

   Audio259606ShowTrackInfoTask(Audio259606 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.stopRefreshAnimation();
      this.owner.refreshPlaybackUi();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.setupRecyclerView();
      // showingTrackInfo is set only after setupRecyclerView, while refreshPlaybackUi here ran
      // before any field changed.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
