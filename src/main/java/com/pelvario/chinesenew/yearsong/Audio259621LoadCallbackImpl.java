package com.pelvario.chinesenew.yearsong;

final class Audio259621LoadCallbackImpl
  implements AudioLoader.LoadCallback
{
  final Audio259621 this$0;
  final AudioItem val$ai;

  Audio259621LoadCallbackImpl(Audio259621 audio259621, AudioItem audioItem)
  {
    this.this$0 = audio259621;
    this.val$ai = audioItem;
  }

  @Override
  public final void onLoaded(TrackInfo2 result) {
    this.this$0.showTrackInfo(this.val$ai, result);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the message, as lastBadHtml; every other code is ignored.
    switch (paramInt)
    {
    case -3:
    case -1:
      this.this$0.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }
}
