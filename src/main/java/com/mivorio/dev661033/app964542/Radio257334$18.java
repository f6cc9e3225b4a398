/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257334$18 implements Runnable {
    final Radio257334 radio;
Radio257334$18(Radio257334 radio) {
        this.radio=radio;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(
                radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
                              ).show();
    }
}
