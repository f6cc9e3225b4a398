/*
 * Receives both results of a StreamInfoTask for one AudioItem. Parsed stream info starts the
 * track-info load on the activity, and raw HTML responses are stored on the activity.
 */
package com.mivorio.dev661033.app964542;

final class TrackInfoStreamListener implements StreamInfoTask.ResultListener {

	final Radio257252 activity;
	final AudioItem item;

	TrackInfoStreamListener(Radio257252 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Radio257252.startTrackInfoLoad(activity, item, streamInfo);
	}

	@Override
	public final void onResult(String html, int statusCode) {
		// Only responses with result code -3 or -1 are kept
		if (statusCode != -3 && statusCode != -1) {
			return;
		}
		activity.lastTrackInfoHtml = html;
	}
}
