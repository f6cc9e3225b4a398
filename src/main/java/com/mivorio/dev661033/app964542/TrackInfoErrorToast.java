/*
 * Runnable that closes the owner's loading dialog and then shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Radio257233 owner;

    TrackInfoErrorToast(Radio257233 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3); // loading dialog
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
