package com.pelvario.chinesenew.yearsong;

final class Audio259616TrackInfoReadyListener implements TrackInfoTask.Listener
{
    final Audio259616 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(AudioInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.trackInfoTitle = val$item.title;
        // A null trackInfo blanks artist, album and year rather than leaving null, so the dialog
        // never shows stale values from an earlier track.
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshList();
        this$0.showingTrackInfo = true;
        // The fields are filled before the dialog is prepared and shown, so it displays this item.
        this$0.bindSeekBar();
        this$0.showDialog(2);
    }

    Audio259616TrackInfoReadyListener(Audio259616 outer, AudioItem audioItem)
    {
        this$0 = outer;
        val$item = audioItem;
    }
}
