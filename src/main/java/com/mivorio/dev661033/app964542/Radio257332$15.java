/*
 * Stream info listener tied to a Radio257332 and an AudioItem: a result is passed with both to
 * access$3100, and an error's response text is kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev661033.app964542;

final class Radio257332$15 implements StreamInfoTask.ResultListener {
	final Radio257332 radio;
	final AudioItem item;

	Radio257332$15(final Radio257332 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;

		return;
	}

	@Override
	public final void onResult(final StreamInfo streamInfo) {
		Radio257332.access$3100(radio, item, streamInfo);
		
		return;
	}	

	@Override
	public final void onError(final String response, final int responseCode) {
		if (responseCode != -3 && responseCode != -1) {
			return;
		}

		radio.lastBadHtml = response;
		
		return;
	}
}
