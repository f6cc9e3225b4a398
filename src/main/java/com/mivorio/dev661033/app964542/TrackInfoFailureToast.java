package com.mivorio.dev661033.app964542;

import android.widget.Toast;

/**
 * Runnable to show toast about track info failure
 */
final class TrackInfoFailureToast implements Runnable {
	final Radio257240 owner;
	
	TrackInfoFailureToast(Radio257240 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed first, as in the other track info callbacks, before the toast
		// appears.
		this.owner.removeDialog(3);

		// Display toast
		Toast toast = Toast.makeText(
				this.owner,
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG);
		toast.show();
	}
}
