package com.mivorio.dev661033.app964542;

/**
 * Receives the result of a stream info lookup for an audio item.
 */
final class Radio257231$15 implements StreamInfoTask.ResultListener {
	final Radio257231 radio;
	final AudioItem item;

	Radio257231$15(Radio257231 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int errCode) {
		switch (errCode) {
			// -1 falls through into -3, so both codes record the HTML; other codes are ignored.
			case -1: {
			}
			case -3: {
				radio.lastBadHtml = html;
			}
		}
	}
}
