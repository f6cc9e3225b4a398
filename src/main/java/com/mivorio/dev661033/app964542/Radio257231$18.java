package com.mivorio.dev661033.app964542;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports that no track info was found.
 */
final class Radio257231$18 implements Runnable {
	final Radio257231 radio;

	Radio257231$18(Radio257231 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// The message is shown for a long duration; no track info fields are changed.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
