/*
 * Runnable that removes dialog 3 on the owner and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
	final Radio257325 owner;
	ShowTrackInfoErrorTask(final Radio257325 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
