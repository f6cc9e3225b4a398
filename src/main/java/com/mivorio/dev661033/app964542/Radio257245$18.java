/*
 * Removes dialog 3 on the given Radio257245 and shows a long toast saying that track info could
 * not be fetched.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

/** Inner class Radio257245$18.
 * 
 */
final class Radio257245$18 implements Runnable {
    final Radio257245 radio;
	
    Radio257245$18(Radio257245 radio) {
	    this.radio = radio;
	}

	@Override
	public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        
	}
}
