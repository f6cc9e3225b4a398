/*
 * Forwards a metadata load result, together with its radio and audio item, to
 * Radio257298.fetchTrackInfo, and stores the URL as radio.lastBadUrl when the status is -3 or -1.
 */
package com.mivorio.dev661033.app964542;

final class Radio257298$15 implements MetadataTask2.ResultListener {
	final Radio257298 radio;
	final AudioItem item;

	Radio257298$15(Radio257298 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoadResult(LoadResult loadResult) {
		Radio257298.fetchTrackInfo(radio, item, loadResult);
	}

	@Override
	public final void onStatus(final String url, int status) {
		switch (status) {
		case -3:
		case -1:
			radio.lastBadUrl = url;
			break;
		default:
			break;
		}
	}
}
