package com.mivorio.dev661033.app964542;

final class Radio257288_StreamInfoListener implements StreamInfoTask.ResultListener {
	private final Radio257288 owner;
	private final AudioItem item;
	
	Radio257288_StreamInfoListener(final Radio257288 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo result) {
		owner.onStreamInfoReceived(item, result);
	}
	
	@Override
	public final void onError(final String url, final int errorCode) {
		// Only codes -3 and -1 record the URL in owner.lastFailedUrl. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastFailedUrl = url;
		}
	}
}
