package com.mivorio.dev661033.app964542;

/**
 * Fills the owner's track info fields for an item and shows dialog 2.
 */
final class TrackInfoResultCallback implements TrackInfoCallback {
	final Radio257296 owner;
	final AudioItem item;
	TrackInfoResultCallback(
		Radio257296 owner,
		AudioItem item
	) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// With no track info, these fields are cleared so values from a previous track are not
		// shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are set and the scroll position reset before dialog 2 is shown, so the dialog
		// shows the new values from the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}

}
