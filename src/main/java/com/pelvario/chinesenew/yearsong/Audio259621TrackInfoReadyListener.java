package com.pelvario.chinesenew.yearsong;

final class Audio259621TrackInfoReadyListener
  implements TrackInfoTask.Listener
{
  final Audio259621 this$0;
  final AudioItem val$ai;

  Audio259621TrackInfoReadyListener(Audio259621 audio259621, AudioItem audioItem)
  {
    this.this$0 = audio259621;
    this.val$ai = audioItem;
  }

  @Override
  public final void onTrackInfo(AudioInfo paramTrackInfo) {
    // Dialog 3 is removed before dialog 2 is shown with the new fields.
    this.this$0.removeDialog(3);
    this.this$0.stopRefreshSpinner();
    this.this$0.trackInfoTitle = this.val$ai.title;
    // With no track info, artist, album and year are blanked so values from an earlier track never
    // show.
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$ai.description;
    this.this$0.refreshList();
    // The flag is set before showDialog(2) is called.
    this.this$0.showingTrackInfo = true;
    this.this$0.updateSeekBar();
    this.this$0.showDialog(2);
  }
}
