/*
 * Track info callback for one audio item. It closes dialog 3 and removes the info timer. It takes
 * the title and description from the item, and the artist, album and year from the result, using
 * blanks when the result is null. It always clears the shoutcast field, refreshes the view, stops
 * the progress and then shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio257325 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Radio257325 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo newTrackInfo) {
		owner.removeDialog(3);
		owner.removeTrackInfoTimer();
		owner.trackInfoTitle = item.title;
		if (null != newTrackInfo) {
			owner.trackInfoArtist = newTrackInfo.artist;
			owner.trackInfoAlbum = newTrackInfo.album;
			owner.trackInfoYear = newTrackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoView();
		
		owner.showingTrackInfo = true;
		owner.stopTrackInfoProgress();
		owner.showDialog(2);
	}
}
