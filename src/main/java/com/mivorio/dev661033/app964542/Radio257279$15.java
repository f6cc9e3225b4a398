package com.mivorio.dev661033.app964542;

/**
 * Receives stream info results for an audio item and passes them on to the activity.
 */

final class Radio257279$15
implements StreamInfoTask.ResultListener {
	final Radio257279 radio;
	final AudioItem item;

	Radio257279$15(Radio257279 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		Radio257279.showTrackInfo(this.radio, this.item, streamInfo);
	}

	@Override
	public final void onError(String html, int code) {
		//Keep the returned text only for result codes -3 and -1.
		if(
			(code == -3)
			|| (code == -1)
		) {
			// Other codes leave any earlier lastHtml unchanged.
			this.radio.lastHtml = html;
		}
	}
}
