/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257331$18 implements Runnable {
    final Radio257331 owner;

    Radio257331$18(Radio257331 this_) {
        owner = this_;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
