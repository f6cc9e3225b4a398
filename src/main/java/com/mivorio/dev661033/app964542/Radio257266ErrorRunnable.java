/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257266ErrorRunnable implements Runnable {
  final Radio257266 radio;

  Radio257266ErrorRunnable(Radio257266 radio) {
    this.radio = radio;
  }

  @Override public final void run() {
    radio.removeDialog(3);

    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
