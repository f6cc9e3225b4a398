package com.mivorio.dev661033.app964542;

final class Radio257251$16 implements TrackInfoCallback {
	final Radio257251 radio;
	final AudioItem val$item;

	Radio257251$16(Radio257251 radio, AudioItem audioItem) {
		this.radio = radio;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// Title and description always come from the item. Artist, album and year come from
		// trackInfo, or are blank when it is null.
		radio.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$item.description;
		// All fields are set before the views are updated, and the dialog is shown last.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.stopTrackInfoLoading();
		radio.showDialog(2);
	}
}
