/*
 * Relays one AudioLoader result for a fixed AudioItem back to Audio259624. onLoaded hands the item
 * and the loaded TrackInfo2 to showTrackInfo, so the owner always knows which entry the data
 * belongs to. onError keeps the content string in lastBadHtml for two codes and leaves the owner
 * untouched otherwise.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259624LoadCallbackImpl
    implements AudioLoader.LoadCallback {

    Audio259624LoadCallbackImpl(
            Audio259624 parent,
            AudioItem audioItem) {
        audio259624 = parent;
        item = audioItem;
    }

    @Override
    public final void onError(String content, int code) {
        // Only codes -3 and -1 keep the content, as lastBadHtml; every other code discards it.
        switch (code) {
            case -3:
            case -1: {
                audio259624.lastBadHtml = content;
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
        audio259624.showTrackInfo(item, result);
    }

    private final Audio259624 audio259624;
    private final AudioItem item;
    
}
