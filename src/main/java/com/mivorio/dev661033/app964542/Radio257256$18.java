/*
 * Dismisses dialog 3 and shows a toast saying track info could not be obtained; duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257256$18 implements Runnable {
    final Radio257256 radio;

    Radio257256$18(Radio257256 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast toast = Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
