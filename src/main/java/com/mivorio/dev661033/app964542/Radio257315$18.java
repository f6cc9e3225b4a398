/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * activity as the toast's context.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257315$18 implements Runnable {
    final Radio257315 activity;
    
    Radio257315$18(final Radio257315 activity) {
        this.activity = activity;
    }
    
    @Override
	public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
