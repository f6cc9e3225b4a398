/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class RadioTrackInfoErrorRunnable implements Runnable {
	final Radio257250 radio;

	RadioTrackInfoErrorRunnable(Radio257250 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
