/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257333$18 implements Runnable {
	Radio257333$18(Radio257333 rd) {
		radio = rd;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio257333 radio;
}
