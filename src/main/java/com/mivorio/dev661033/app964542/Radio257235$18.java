/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257235$18 implements Runnable {
	final Radio257235 outer;
	
	Radio257235$18(final Radio257235 radio) {
		outer = radio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
