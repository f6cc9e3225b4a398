/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * radio as the Context.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class RadioTrackInfoErrorRunnable implements Runnable {
    final Radio257275 radio;

    RadioTrackInfoErrorRunnable(Radio257275 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
