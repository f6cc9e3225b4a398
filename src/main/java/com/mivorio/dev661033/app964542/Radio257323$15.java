/*
 * Forwards a metadata task's result to the radio screen's track-info display, and records the URL
 * as the last bad URL when its status response code is -3 or -1.
 */
package com.mivorio.dev661033.app964542;

final class Radio257323$15 implements MetadataTask2.ResultListener {
	final Radio257323 radio;
	final AudioItem item;

	Radio257323$15(Radio257323 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult loadResult) {
		radio.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onStatusReceived(String url, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadUrl = url;
		}
	}
}
