/*
 * On run, removes dialog 3 and shows a long toast with the unable-to-get-track-info message on the
 * given radio.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257269ErrorRunnable implements Runnable {
	final Radio257269 radio;
	
	Radio257269ErrorRunnable(Radio257269 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
