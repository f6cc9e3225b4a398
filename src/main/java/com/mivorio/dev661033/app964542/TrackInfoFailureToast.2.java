/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {

	final Radio257252 activity;

	TrackInfoFailureToast(Radio257252 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
