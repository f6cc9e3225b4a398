package com.mivorio.dev661033.app964542;

import android.widget.Toast;

/**
 * Dismisses the pending dialog and reports that the track info could not be fetched.
 */

final class TrackInfoErrorRunnable implements Runnable {

  final Radio257294 mOwner;

  TrackInfoErrorRunnable(Radio257294 owner) {
    mOwner = owner;
  }

  @Override public void run() {
    // This removes the same dialog id the success paths remove, then reports the failure in a
    // toast.
    mOwner.removeDialog(3);
    Toast.makeText(mOwner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
  }
}
