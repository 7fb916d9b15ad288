/*
 * TrackInfoTask listener that removes dialog 3, stops the refresh spinner, sets the owner's track
 * info fields from one AudioItem and the fetched AudioInfo, refreshes the list and seek bar, and
 * shows dialog 2.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259621TrackInfoReadyListener
  implements TrackInfoTask.Listener
{
  final Audio259621 owner;
  final AudioItem item;

  Audio259621TrackInfoReadyListener(Audio259621 audio259621, AudioItem audioItem)
  {
    this.owner = audio259621;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(AudioInfo paramTrackInfo) {
    this.owner.removeDialog(3);
    this.owner.stopRefreshSpinner();
    this.owner.trackInfoTitle = this.item.title;
    // A null AudioInfo still shows the dialog, with artist, album and year set to empty strings.
    if (paramTrackInfo != null) {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshList();
    this.owner.showingTrackInfo = true;
    this.owner.updateSeekBar();
    this.owner.showDialog(2);
  }
}
