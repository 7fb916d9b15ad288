/*
 * Passes the result of a track info load for one AudioItem to the Audio259606 owner, which shows
 * it with that item.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259606LoadCallbackImpl implements AudioLoader.LoadCallback {
   final Audio259606 owner;
   final AudioItem item;

   Audio259606LoadCallbackImpl(Audio259606 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onLoaded(TrackInfo2 nfo) {
      this.owner.showTrackInfo(this.item, nfo);
   }

   @Override
   public final void onError(String html, int status) {
      // Only statuses -1 and -3 overwrite lastBadHtml; any other status leaves its earlier value.
      switch(status) {
      case -3:
      case -1:
         this.owner.lastBadHtml = html;
         break;
      default:
         break;
      }
   }
}
