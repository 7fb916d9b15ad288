package com.pelvario.chinesenew.yearsong;

final class Audio259621ShowTrackInfoTask
  implements Runnable
{
  final Audio259621 this$0;
  final AudioItem val$ai;

  Audio259621ShowTrackInfoTask(Audio259621 audio259621, AudioItem audioItem)
  {
    this.this$0 = audio259621;
    this.val$ai = audioItem;
  }

  @Override
  public final void run() {
    // This fills the same fields as the info-loaded path, but without fetched info.
    this.this$0.removeDialog(3);
    this.this$0.stopRefreshSpinner();
    this.this$0.updateSeekBar();
    this.this$0.trackInfoTitle = this.val$ai.title;
    // Artist, album and year are always blank here.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$ai.description;
    this.this$0.refreshList();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
