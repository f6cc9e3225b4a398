/*
 * Result listener bound to one Radio257260 screen and AudioItem: stream info is shown for that
 * item, while an error with result code -3 or -1 stores its message in lastBadHtml and other codes
 * are ignored.
 */
package com.mivorio.dev661033.app964542;

final class Radio257260$15 implements StreamInfoTask.ResultListener {
	final Radio257260 radio;
	final AudioItem item;

	Radio257260$15(final Radio257260 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String message, final int resultCode) {
		if (resultCode == -3 || resultCode == -1) {
			radio.lastBadHtml = message;
		}
	}
}
