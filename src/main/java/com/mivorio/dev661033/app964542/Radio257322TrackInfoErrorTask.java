/*
 * Runnable that removes dialog 3 from Radio257322 and shows a toast with the
 * unable_to_get_track_info string; the duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257322TrackInfoErrorTask implements Runnable {
    final Radio257322 radio;

    Radio257322TrackInfoErrorTask(Radio257322 r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
