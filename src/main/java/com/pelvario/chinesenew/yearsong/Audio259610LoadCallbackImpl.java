package com.pelvario.chinesenew.yearsong;

/** Callback for a track info lookup. */
final class Audio259610LoadCallbackImpl implements AudioLoader.LoadCallback {
    final Audio259610 owner;
    final AudioItem item;

    Audio259610LoadCallbackImpl(Audio259610 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The result goes straight to the owner; it is not checked for null here.
     */
    @Override
    public final void onLoaded(TrackInfo2 result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String resultHtml, int responseCode) {
        // only these two response codes keep the returned html
        switch (responseCode) {
            case -3:
            case -1:
                // Overwrites any html kept from an earlier error.
                owner.lastBadHtml = resultHtml;
                break;

            default:
                break;
        }
    }
}
