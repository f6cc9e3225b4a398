/*
 * Runnable that closes dialog 3 and opens track-info dialog 2 using only the AudioItem's title and
 * description. Artist, album, year and shoutcast are set to empty strings, and showingTrackInfo is
 * marked true.
 */
package com.mivorio.dev661033.app964542;

final class TrackInfoFallback implements Runnable {

	final Radio257252 activity;
	final AudioItem item;

	TrackInfoFallback(Radio257252 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Radio257252.clearTrackInfoState(activity);
		Radio257252.prepareTrackInfoDialog(activity);
	    activity.trackInfoTitle = item.title;
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    Radio257252.updateTrackInfoViews(activity);
	    activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
