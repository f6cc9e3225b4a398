/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be fetched.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257242$18
  implements Runnable
{
  final Radio257242 radio;
  
  Radio257242$18(Radio257242 paramRadio257242)
  {
    radio = paramRadio257242;
  }
  
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
