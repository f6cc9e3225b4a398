/*
 * Runnable that removes dialog 3 and then shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257279$18
implements Runnable {
	final Radio257279 radio;

	Radio257279$18(Radio257279 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
