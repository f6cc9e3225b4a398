/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257254$18 implements Runnable
{
  final Radio257254 radio;
  
  Radio257254$18(Radio257254 param)
  {
    radio = param;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
