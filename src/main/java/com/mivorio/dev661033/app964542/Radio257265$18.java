/*
 * Runnable that removes dialog 3 from the bound Radio257265 and shows a toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257265$18 implements Runnable {
   final Radio257265 radio;

   Radio257265$18(Radio257265 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
