package com.mivorio.dev661033.app964542;

/**
 * Tied to a single AudioItem, whose track info is shown when the result arrives.
 */
final class Radio257251$15 implements StreamInfoTask.ResultListener {
	final Radio257251 radio;
	final AudioItem val$item;

	Radio257251$15(Radio257251 radio, AudioItem audioItem) {
		this.radio = radio;
		val$item = audioItem;
	}

	@Override
	public final void onResult(StreamInfo info) {
		radio.showTrackInfo(val$item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only these two codes record the URL. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			radio.lastFailedUrl = url;
		}
	}
}
