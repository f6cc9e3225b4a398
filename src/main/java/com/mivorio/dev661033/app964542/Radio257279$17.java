package com.mivorio.dev661033.app964542;

/**
 * Shows track info taken from the audio item alone, with artist, album, year and stream fields
 * left blank.
 */
final class Radio257279$17
implements Runnable {
	final Radio257279 radio;
	final AudioItem item;

	Radio257279$17(Radio257279 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		//Initialise TrackInfo item data members.
		Radio257279.resetTrackInfo(this.radio);
		// Views are hidden before they are updated here.
		Radio257279.hideTrackInfoViews(this.radio);
		//Fill the data elements corresponding to the dialog elements from the audio item only.
		this.radio.trackInfoTitle = this.item.c;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.d;
		Radio257279.updateTrackInfoViews(this.radio);
		//Display the track info.
		this.radio.trackInfoShowing = true;
		this.radio.showDialog(2);
	}
}
