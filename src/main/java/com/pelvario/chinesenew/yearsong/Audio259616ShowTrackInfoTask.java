/*
 * Shows dialog 2 for an item using only its title and description, with artist, album, year and
 * shoutcast blanked.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259616ShowTrackInfoTask
    implements Runnable
{

    final Audio259616 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.bindSeekBar();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        // The flag and fields are set before showDialog(2), so the dialog is built from this item.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio259616ShowTrackInfoTask(Audio259616 outer, AudioItem audioItem)
    {
        owner = outer;
        item = audioItem;
    }
}
