/*
 * Receives stream info results for one audio item. On success it hands the item and the info to
 * the owner's showTrackInfo. Error codes -3 and -1 record the stream URL in lastFailedUrl, and any
 * other code is ignored.
 */
package com.mivorio.dev661033.app964542;

final class StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio257325 owner;
	final AudioItem item;
	
	StreamInfoListener(final Radio257325 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfoLoaded(final StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onStreamInfoError(final String streamUrl, final int errorCode) {
		switch (errorCode) {
			case -3:
				owner.lastFailedUrl = streamUrl;
				break;
			case -1:
				owner.lastFailedUrl = streamUrl;
				break;
		}
	}
}
