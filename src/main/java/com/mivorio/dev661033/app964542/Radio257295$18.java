/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257295$18
	implements Runnable
{

  final Radio257295 this$0;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  Radio257295$18(Radio257295 radio257295)
  {
    this$0 = radio257295;
  }
}
