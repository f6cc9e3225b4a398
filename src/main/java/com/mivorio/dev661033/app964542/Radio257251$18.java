package com.mivorio.dev661033.app964542;

import android.widget.Toast;

/**
 * Shown when track info cannot be obtained: closes dialog 3 and shows a long toast.
 */
final class Radio257251$18 implements Runnable {
	final Radio257251 radio;

	Radio257251$18(Radio257251 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
