/*
 * Runnable that removes dialog 3 from a Radio257283 activity and then shows the
 * unable_to_get_track_info string in a long toast, using the activity as the context.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class ClearPendingRunnable implements Runnable {
   final Radio257283 radio;


   ClearPendingRunnable(Radio257283 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before the failure message is shown.
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
