/*
 * AudioLoader callback for one AudioItem that passes a loaded TrackInfo2 to the Audio259616
 * owner's showTrackInfo.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259616LoadCallbackImpl implements AudioLoader.LoadCallback
{
    final Audio259616 owner;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackInfo2 result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Codes -1 and -3 store the html in lastBadHtml; any other code leaves the field
        // untouched.
        switch (code)
        {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    Audio259616LoadCallbackImpl(Audio259616 outer, AudioItem audioItem)
    {
        owner = outer;
        item = audioItem;
    }
}
