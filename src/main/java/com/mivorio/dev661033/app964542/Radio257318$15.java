/*
 * Passes a metadata load's completion, together with its AudioItem, to Radio257318.onLoadComplete,
 * and stores the HTTP response message in lastHtml when a progress call reports byte count -3 or
 * -1.
 */
package com.mivorio.dev661033.app964542;

final class Radio257318$15 implements MetadataTask2.ResultListener {
	final Radio257318 radio;
	final AudioItem item;

	Radio257318$15(Radio257318 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoadComplete(LoadResult loadResult) {
		radio.onLoadCompleted(item, loadResult);
	}

	@Override
	public final void onLoadProgress(String httpResponseMessage, int numberOfBytesLoaded) {
		// -3 and -1 are error codes; keep the response for display
		if (numberOfBytesLoaded == -3 || numberOfBytesLoaded == -1) {
			radio.lastHtml = httpResponseMessage;
		}
	}
}
