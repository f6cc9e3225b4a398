/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257329$18
  implements Runnable
{
  final Radio257329 outer;

  Radio257329$18(Radio257329 radio257329)
  {
    this.outer = radio257329;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
