/*
 * Handles a StreamInfoTask result by passing the stream info and the captured AudioItem to
 * showTrackInfo, and on error stores the html in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev661033.app964542;

final class Radio257268$15 implements StreamInfoTask.ResultListener {
	final Radio257268 this$0;
	final AudioItem val$item;

	Radio257268$15(Radio257268 radio257268, AudioItem audioItem) {
		this.this$0= radio257268;
		this.val$item= audioItem;
	}
	
	@Override
	public final void onResult(StreamInfo streamInfo) {
		this.this$0.showTrackInfo(this.val$item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		this.this$0.lastBadHtml = html;
	}
}
