/*
 * Runs when track info for Radio257234 could not be had: it closes dialog 3 and shows a long toast
 * saying so.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257234ErrorRunnable implements Runnable {
    final Radio257234 radio;

    Radio257234ErrorRunnable(Radio257234 radio) {


        this.radio = radio;


    }

    @Override
    public final void run() {


        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();


    }
}
