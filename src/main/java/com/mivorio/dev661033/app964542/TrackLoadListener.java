/*
 * Passes the metadata task's result for item on to radio.handleLoadResult.
 */
package com.mivorio.dev661033.app964542;

final class TrackLoadListener implements MetadataTask2.ResultListener {
	final /*synthetic*/ Radio257244 radio;
	final /*synthetic*/ AudioItem item;

	TrackLoadListener(Radio257244 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(final LoadResult loadResult) {
		radio.handleLoadResult(item, loadResult);
	}

	@Override
	public final void onError(final String html, final int reasonCode) {
		// Only reason codes -3 and -1 keep the returned HTML on radio; other errors are dropped.
		if (reasonCode == -3 || reasonCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
