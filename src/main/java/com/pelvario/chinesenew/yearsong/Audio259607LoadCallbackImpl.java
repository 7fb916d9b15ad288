/*
 * Hands a loaded TrackInfo2 for one AudioItem to the Audio259607 owner's onTrackInfoReady.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259607LoadCallbackImpl implements AudioLoader.LoadCallback {
   final Audio259607 owner;
   final AudioItem item;

   Audio259607LoadCallbackImpl(Audio259607 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onLoaded(TrackInfo2 nfo) {
      this.owner.onTrackInfoReady(this.item, nfo);
   }

   @Override
   public final void onError(String html, int status) {
      // Status -1 or -3 stores the html in lastHtml; other statuses leave it unchanged.
      switch(status) {
      case -3:
      case -1:
         this.owner.lastHtml = html;
         break;
      default:
         break;
      }
   }
}
