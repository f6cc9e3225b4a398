package com.mivorio.dev661033.app964542;

final class Radio257336$15 implements StreamInfoTask.ResultListener {
	final Radio257336 radio;
	final AudioItem item;
	
	Radio257336$15(Radio257336 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo info) {
		Radio257336.access$3100(radio, item, info);
	}

	@Override
	public final void onError(String info, int responseCode ) {
		// Keep the response text for these error codes.
		if(responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = info;
		}
	}
}
