/*
 * Passes the result of a stream-info task for one item to Radio257273.access$3100 with the radio
 * and item; on an error with code -3 or -1 it stores the URL in radio.lastRejectedUrl and ignores
 * all other codes.
 */
package com.mivorio.dev661033.app964542;

final class StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio257273 radio;
	final AudioItem item;

	StreamInfoListener(Radio257273 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result) {
		Radio257273.access$3100(radio, item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode)
		{
			case -3:
			case -1:
				radio.lastRejectedUrl = url;
				break;
		}
	}
}
