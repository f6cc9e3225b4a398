/*
 * Handles a failed track-info lookup on the radio by removing dialog 3 and showing a long toast.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Radio257321	radio;
	
	TrackInfoFailedRunnable(Radio257321 radio)
	{
		super();
		this.radio		= radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
