/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257264$18 implements Runnable {
	final Radio257264 radio;

	Radio257264$18 (Radio257264 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText (radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
