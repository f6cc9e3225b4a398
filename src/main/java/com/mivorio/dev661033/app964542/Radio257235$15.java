/*
 * Receives the result of a StreamInfoTask for one audio item: stream info goes to the outer
 * activity's track info dialog for that item, and the raw response text is stored on the outer
 * activity for two result codes.
 */
package com.mivorio.dev661033.app964542;

final class Radio257235$15 implements StreamInfoTask.ResultListener {
	final Radio257235 outer;
	final AudioItem item;

	Radio257235$15(final Radio257235 radio, final AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showTrackInfoDialog(item, streamInfo);
	}
	
	@Override
	public final void onResponse(String data, int responseCode) {
		// Only keep the response data for these two result codes
		switch (responseCode) {
		// The switch has no other case, so the missing break simply ends the method.
		case -3:
		case -1:
			outer.lastBadHtml = data;
		}
		
	}
	
}
