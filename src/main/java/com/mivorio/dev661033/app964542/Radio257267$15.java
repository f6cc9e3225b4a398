/*
 * Receives stream info results: it forwards a success to Radio257267.showTrackInfo with the bound
 * item, and on failure stores the page text in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev661033.app964542;

final class Radio257267$15 implements StreamInfoFetcher.ResultListener {
	final Radio257267 radio;
	final AudioItem item;
	Radio257267$15(Radio257267 f, AudioItem itm) {radio = f; item = itm;}
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
	@Override
	public final void onFailure(String htmlStr, int mediaStatus) {
		// keep the page only for these result codes
		if (mediaStatus != -3 && mediaStatus != -1) {
			return;
		}
		radio.lastBadHtml = htmlStr;
	}
}
