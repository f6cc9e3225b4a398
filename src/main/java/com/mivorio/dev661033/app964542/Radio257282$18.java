/*
 * Runnable that removes dialog 3 on its owner and shows a long toast using the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257282$18 implements Runnable {
    final Radio257282 owner;

    Radio257282$18(final Radio257282 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
