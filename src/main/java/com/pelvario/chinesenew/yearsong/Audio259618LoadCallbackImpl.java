/*
 * Passes audio loader results to the owning Audio259618 screen: a successful load shows the item's
 * track info, error codes -3 and -1 keep the returned html in lastBadHtml, and every other code is
 * ignored.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259618LoadCallbackImpl implements AudioLoader.LoadCallback {
    final AudioItem item;
    final Audio259618 owner;

    Audio259618LoadCallbackImpl(Audio259618 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        this.owner.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String html, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
                return;
            case -2:
            default:
                return;
        }
    }
}
