package com.pelvario.chinesenew.yearsong;

import android.widget.Toast;

final class Audio259621TrackInfoFailedTask
  implements Runnable
{
  final Audio259621 this$0;

  Audio259621TrackInfoFailedTask(Audio259621 audio259621)
  {
    this.this$0 = audio259621;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
