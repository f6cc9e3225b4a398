/*
 * Dismisses radio's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final /*synthetic*/ Radio257244 radio;

	TrackInfoErrorRunnable(Radio257244 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
