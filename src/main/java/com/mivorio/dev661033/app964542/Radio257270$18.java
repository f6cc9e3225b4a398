/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257270$18 implements Runnable {

	// reference to outer class
	final Radio257270 radio;

	Radio257270$18(Radio257270 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
