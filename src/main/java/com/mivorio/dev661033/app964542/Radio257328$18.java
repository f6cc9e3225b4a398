/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257328$18 implements Runnable {
    final Radio257328 owner;

    Radio257328$18(Radio257328 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
