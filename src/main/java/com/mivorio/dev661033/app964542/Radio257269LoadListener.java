/*
 * Receives track-info results for one item: a result goes to showTrackInfo, while a failure stores
 * its HTML in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev661033.app964542;

final class Radio257269LoadListener implements TrackInfoTask.ResultListener {
	final Radio257269 radio;
	final AudioItem item;
	
	Radio257269LoadListener(Radio257269 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfoResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String html, int httpCode) {
		if ((httpCode == -3) || (httpCode == -1)) {
			radio.lastBadHtml = html;
		}
	}
}
