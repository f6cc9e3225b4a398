package com.mivorio.dev661033.app964542;

import android.widget.Toast;

/** Displays an error message instead of track info during track info retrieval. */
final class Radio257327$18
        implements Runnable{
	final Radio257327 radio;

        Radio257327$18(Radio257327 radio) {
        this.radio = radio;
        }

	@Override
	public final void run(){
    	// Dialog 3 is closed first so that the toast is not hidden behind it.
    	radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
}
