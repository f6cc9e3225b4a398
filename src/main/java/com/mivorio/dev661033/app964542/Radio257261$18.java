/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257261$18
	implements Runnable
{
	final Radio257261 owner;
	
	Radio257261$18(Radio257261 radio) {
		owner = radio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
