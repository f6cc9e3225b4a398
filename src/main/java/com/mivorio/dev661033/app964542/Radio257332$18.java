/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257332$18 implements Runnable {
	final Radio257332 radio;

	Radio257332$18(final Radio257332 radio) {
		super();
		this.radio = radio;
		
		return;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
		return;
	}
}
