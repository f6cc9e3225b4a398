package com.mivorio.dev661033.app964542;

import android.widget.Toast;

/**
 * Removes the loading dialog and shows a long toast; the track fields and hasTrackInfo are left
 * unchanged.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio257290 radio;
	
	TrackInfoErrorRunnable(Radio257290 rad) {
		radio = rad;
	}
	
	@Override
	public final void run() {
		// Get rid of the "Loading track info..." dialog
		radio.removeDialog(3);

		// Display a "No track info" result
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
