/*
 * Removes dialog 3 on the outer object and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257287$18 implements Runnable {

    final Radio257287 outer;

    Radio257287$18(Radio257287 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
