/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Radio257249 radio;

    TrackInfoFailedRunnable(Radio257249 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
