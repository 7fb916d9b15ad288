package com.pelvario.chinesenew.yearsong;

final class Audio259616ShowTrackInfoTask
    implements Runnable
{

    final Audio259616 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.bindSeekBar();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshList();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio259616ShowTrackInfoTask(Audio259616 outer, AudioItem audioItem)
    {
        this$0 = outer;
        val$item = audioItem;
    }
}
