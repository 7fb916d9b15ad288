/*
 * AudioLoader callback for one AudioItem that sends a loaded TrackInfo2 to the Audio259622 owner's
 * showTrackInfo.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259622LoadCallbackImpl implements AudioLoader.LoadCallback {
    final Audio259622 outer;
    final AudioItem item;

    Audio259622LoadCallbackImpl(final Audio259622 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo2 result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String html, final int error) {
        // Errors -1 and -3 store the html in lastBadHtml and then reach the empty default block;
        // other errors change nothing.
        switch (error) {
            case -1:
            case -3: {
                this.outer.lastBadHtml = html;
            }
            default: {}
        }
    }
}
