/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257288_FetchFailedRunnable implements Runnable {
	private final Radio257288 owner;
	
	Radio257288_FetchFailedRunnable(final Radio257288 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
