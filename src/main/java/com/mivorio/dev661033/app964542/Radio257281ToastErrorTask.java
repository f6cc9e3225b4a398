/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, with the activity
 * as the context.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257281ToastErrorTask
implements Runnable {
	
	Radio257281ToastErrorTask(Radio257281 radio) { this.radio = radio; }
	
	@Override
	public final void run() { 
		final Radio257281 radio = this.radio; 
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio257281 radio; 
}
