/*
 * Removes dialog 3 on a Radio257260 screen and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257260$18 implements Runnable {
	final Radio257260 radio;

	Radio257260$18(final Radio257260 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
