/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string on Radio257319.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257319$18 implements Runnable {
    final Radio257319 radio;

    Radio257319$18(final Radio257319 soundcloudRadio) {
	super();
	this.radio = soundcloudRadio;
    }

    @Override
    public final void run() {
	this.radio.removeDialog(3);
	Toast.makeText(this.radio, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
    }
}
