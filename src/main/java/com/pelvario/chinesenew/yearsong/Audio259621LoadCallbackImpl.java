/*
 * Connects one AudioLoader request for a single AudioItem back to its Audio259621 owner. A
 * successful load passes the item and its TrackInfo2 to showTrackInfo. An error only records its
 * message, and only for two codes.
 */
package com.pelvario.chinesenew.yearsong;

final class Audio259621LoadCallbackImpl
  implements AudioLoader.LoadCallback
{
  final Audio259621 owner;
  final AudioItem item;

  Audio259621LoadCallbackImpl(Audio259621 audio259621, AudioItem audioItem)
  {
    this.owner = audio259621;
    this.item = audioItem;
  }

  @Override
  public final void onLoaded(TrackInfo2 result) {
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the message, as lastBadHtml; every other code is ignored.
    switch (paramInt)
    {
    case -3:
    case -1:
      this.owner.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }
}
