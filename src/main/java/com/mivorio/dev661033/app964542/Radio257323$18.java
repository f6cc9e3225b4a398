/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257323$18 implements Runnable {
final Radio257323 radio;

Radio257323$18(Radio257323 radio) {
    this.radio = radio;
}

@Override
public final void run() {
	radio.removeDialog(3); // track info progress dialog
	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
