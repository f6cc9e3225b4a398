/*
 * Passes a metadata task's result for one audio item back to the radio activity, keeping the
 * returned HTML only for some errors.
 */
package com.mivorio.dev661033.app964542;

final class Radio257270$15 implements MetadataTask2.ResultListener {

	// reference to outer class
	final Radio257270 radio;
	// reference to the audio item
	final AudioItem item;

	Radio257270$15(Radio257270 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult loadResult) {
		Radio257270.access$3100(radio, item, loadResult);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored and
		// the earlier value stays.
		switch (errorCode) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
			default:
		}
	}
}
