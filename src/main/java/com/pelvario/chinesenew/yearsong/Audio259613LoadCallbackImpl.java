/*
 * AudioLoader callback bound to one Audio259613 and one AudioItem: success goes to showTrackInfo
 * with that item, and failure can store the returned html.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259613LoadCallbackImpl implements AudioLoader.LoadCallback
{

    final Audio259613 owner;
    final AudioItem item;

    Audio259613LoadCallbackImpl(final Audio259613 audio259613, final AudioItem audioitem) {
        super();
        this.owner = audio259613;
        this.item = audioitem;
    }

    @Override
    public final void onError(final String html, final int errorType) {
        // Only error types -1 and -3 write lastBadHtml; every other type leaves it as it was.
        switch (errorType) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onLoaded(final TrackInfo2 trackInfo) {
        owner.showTrackInfo(this.item, trackInfo);
    }

}
