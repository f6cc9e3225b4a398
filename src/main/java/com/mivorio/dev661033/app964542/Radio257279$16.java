package com.mivorio.dev661033.app964542;

/**
 * <p>Receives track info for an audio item and shows it in the track info dialog.<p>
 */

final class Radio257279$16
implements TrackInfoCallback {
	final Radio257279 radio;
	final AudioItem item;

	Radio257279$16(Radio257279 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo streamInfo) {
		// The dialog is removed before the fields are reset and filled again.
		this.radio.removeDialog(3);
		//Initialise TrackInfo item data members.
		Radio257279.resetTrackInfo(this.radio);
		//Load the track info into the data elements corresponding to the dialog elements.
		this.radio.trackInfoTitle = this.item.c;
		// A null result still shows the dialog, with empty artist, album and year.
		if(streamInfo != null) {
			this.radio.trackInfoArtist = streamInfo.c;
			this.radio.trackInfoAlbum = streamInfo.d;
			this.radio.trackInfoYear = streamInfo.e;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.d;
		Radio257279.updateTrackInfoViews(this.radio);
		//Display the track info.
		this.radio.trackInfoShowing = true;
		// Views are hidden after they are updated, and then the dialog is shown.
		Radio257279.hideTrackInfoViews(this.radio);
		this.radio.showDialog(2);
	}
}
