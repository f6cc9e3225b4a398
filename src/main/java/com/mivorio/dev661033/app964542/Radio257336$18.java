package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257336$18 implements Runnable {
	final Radio257336 radio;
	
	Radio257336$18(Radio257336 radio) {
		this.radio = radio; 
	}

	@Override
	public final void run() {
		// Closes the dialog with id 3 before showing the failure message.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
