/*
 * Runnable that shows dialog 2 for one AudioItem without tag data: title and description come from
 * the item and the other info fields are cleared.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259621ShowTrackInfoTask
  implements Runnable
{
  final Audio259621 owner;
  final AudioItem item;

  Audio259621ShowTrackInfoTask(Audio259621 audio259621, AudioItem audioItem)
  {
    this.owner = audio259621;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.stopRefreshSpinner();
    // updateSeekBar runs here before the fields change, while the listener path runs it after.
    this.owner.updateSeekBar();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshList();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
