/*
 * Passes stream info for its item to Radio257240.showTrackInfo; an error shows nothing.
 */
package com.mivorio.dev661033.app964542;

/**
 * Callback for StreamInfoTask
 */
final class TrackStreamListener implements StreamInfoTask.ResultListener {
	final Radio257240 owner;
	final AudioItem item;

	TrackStreamListener(Radio257240 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		Radio257240.showTrackInfo(this.owner, this.item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Remember the url only for these error codes
		switch (errorCode) {
		// Any other code leaves lastBadUrl unchanged.
		case -3:
		case -1:
			this.owner.lastBadUrl = url;
			break;
		}
	}
}
