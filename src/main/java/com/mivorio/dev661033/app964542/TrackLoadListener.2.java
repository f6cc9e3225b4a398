/*
 * Receives the result of a stream info lookup for one track: on success it passes the track and
 * its info to the radio screen, and on error codes -1 and -3 it records the failed station URL.
 */
package com.mivorio.dev661033.app964542;

final class TrackLoadListener implements com.mivorio.dev661033.app964542.StreamInfoTask.ResultListener
{
    final Radio257290 radio;
	final AudioItem track;
	
	TrackLoadListener(Radio257290 r, AudioItem t)
	{
		radio = r;
		track = t;
	}
	
	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		radio.onStreamInfoLoaded(track, streamInfo);
	}

	@Override
	public final void onError(String stationUrl, int errorCode)
	{
		// Only these two error codes remember the failed URL
		switch (errorCode)
		{
		case -3:
		case -1:
			radio.failedStreamUrl = stationUrl;
			break;
		default:
			break;
		}
	}
}
