/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using radio as
 * its context.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257259$18 implements Runnable {
    final Radio257259 radio;

    Radio257259$18(Radio257259 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
