/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast,
 * since 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257253$18
  implements Runnable
{
  final Radio257253 this$0;

  Radio257253$18(Radio257253 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
