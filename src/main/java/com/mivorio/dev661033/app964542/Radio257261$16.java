/*
 * Fills the owner's track info fields for one AudioItem from a loaded TrackInfo, then closes
 * dialog 3 and opens dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257261$16
	implements TrackInfoCallback
{
	final Radio257261 owner;
	final AudioItem item;
	
	Radio257261$16(Radio257261 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio257261.access$5200(owner);
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with empty artist, album and year; title and
		// description always come from the item.
		if (trackInfo != null) {
	        owner.trackInfoArtist = trackInfo.artist;
	        owner.trackInfoAlbum = trackInfo.album;
	        owner.trackInfoYear = trackInfo.year;
		} else {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
		}
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio257261.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio257261.access$5400(owner);
        owner.showDialog(2);
	}
}
