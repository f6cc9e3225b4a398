/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Radio257243 radio;

	TrackInfoFailedRunnable(Radio257243 radio) {
		this.radio = radio;
	}


	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
