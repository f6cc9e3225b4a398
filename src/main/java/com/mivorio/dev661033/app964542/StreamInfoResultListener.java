package com.mivorio.dev661033.app964542;

/**
 * Ties a stream info request to the AudioItem it was made for, so the result reaches the owner
 * together with that item.
 */
final class StreamInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio257296 owner;
	final AudioItem item;
	StreamInfoResultListener(
		Radio257296 owner,
		AudioItem item
	) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int status) {
		// Only these two codes keep the returned HTML. Other codes leave the last saved HTML in
		// place.
		switch (status) {
			default:
				break;

			// Keep the returned HTML for these two error codes.
			case StreamInfoTask.BAD_STATUS_PAGE:
			case StreamInfoTask.NO_STATUS_PAGE:
				owner.lastBadHtml = html;
				break;
		}
	}
}
