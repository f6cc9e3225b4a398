/*
 * Callback for a finished track-info lookup. It closes dialog 3, fills the activity's track-info
 * fields, refreshes the views and opens dialog 2. The title and description always come from the
 * AudioItem, and only artist, album and year come from the lookup.
 */
package com.mivorio.dev661033.app964542;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio257252 activity;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio257252 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Radio257252.clearTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with empty artist, album and year instead of
		// failing.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio257252.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Radio257252.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
