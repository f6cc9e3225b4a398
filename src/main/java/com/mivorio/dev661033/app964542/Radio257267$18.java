/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long Toast.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257267$18 implements Runnable {
	final Radio257267 radio;
	Radio257267$18(Radio257267 f) { radio = f; }
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
