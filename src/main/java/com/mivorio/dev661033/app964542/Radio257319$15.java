/*
 * Relays an info-loader outcome to Radio257319: status codes -3 and -1 store the reported string
 * in lastTrackHtml, and the final result is shown through showTrackInfo with the captured item.
 */
package com.mivorio.dev661033.app964542;

final class Radio257319$15 implements InfoLoader.ResultListener {
    final Radio257319 radio;
    final AudioItem item;

    Radio257319$15(final Radio257319 soundcloudRadio, final AudioItem audioItem) {
	super();
	this.radio = soundcloudRadio;
	this.item = audioItem;
    }

    @Override
    public final void onStatus(final String jsonUrl, final int code) {
	if (code == -3 || code == -1) {
	    this.radio.lastTrackHtml = jsonUrl;
	}
    }

    @Override
    public final void onResult(final LoadResult loadResult) {
	this.radio.showTrackInfo(item, loadResult);
    }
}
