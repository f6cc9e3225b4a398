/*
 * Passes each loaded result, with its item, to Radio257250.access$3100; on error it stores the
 * message as lastBadUrl for statuses -3 and -1 and ignores all others.
 */
package com.mivorio.dev661033.app964542;

final class RadioTrackLoadListener implements MetadataTask2.ResultListener {

	final Radio257250 radio;
	final AudioItem item;

	RadioTrackLoadListener(Radio257250 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Radio257250.access$3100(radio, item, result);
	}

	@Override
	public final void onError(String message, int status) {
		if (status != -3 && status != -1) {
			return;
		}
		radio.lastBadUrl = message;
	}
}
