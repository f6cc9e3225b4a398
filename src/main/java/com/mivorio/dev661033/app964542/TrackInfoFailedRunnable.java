/*
 * Runnable that removes dialog 3 from the given Radio257248 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

     private final Radio257248 radio;

     TrackInfoFailedRunnable(Radio257248 radio) {
          this.radio = radio;
     }

     @Override
     public final void run() {
          radio.removeDialog(3);
          Toast.makeText(
                  radio,
                  R.string.unable_to_get_track_info,
                  Toast.LENGTH_LONG).show();
     }
}
