/*
 * Closes dialog 3 on the owning Radio257335 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257335$18 implements Runnable
{
  final Radio257335 owner;
  
  Radio257335$18(Radio257335 radio)
  {
    owner = radio;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
