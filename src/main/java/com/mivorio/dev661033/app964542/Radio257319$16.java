/*
 * Fills Radio257319's track info fields from the captured item and a TrackInfo, then closes dialog
 * 3 and opens dialog 2. The title and description always come from the item. A null TrackInfo
 * leaves artist, album and year empty, and the shoutcast field is always cleared.
 */
package com.mivorio.dev661033.app964542;

final class Radio257319$16 implements TrackInfoCallback {
    final Radio257319 radio;
    final AudioItem item;

    Radio257319$16 (final Radio257319 soundcloudRadio, final AudioItem audioItem) {
	super();
	this.radio = soundcloudRadio;
	this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
	this.radio.removeDialog(3);
	Radio257319.resetTrackInfoState(this.radio);
	this.radio.trackInfoTitle = this.item.title;
	if (trackInfo != null) {
	    this.radio.trackInfoArtist = trackInfo.artist;
	    this.radio.trackInfoAlbum = trackInfo.album;
	    this.radio.trackInfoYear = trackInfo.year;
	} else {
	    this.radio.trackInfoArtist = "";
	    this.radio.trackInfoAlbum = "";
	    this.radio.trackInfoYear = "";
	}
	this.radio.trackInfoShoutcast = "";
	this.radio.trackInfoDescription = this.item.description;
	// The views are refreshed from the fields before the dialog is prepared and shown.
	Radio257319.updateTrackInfoViews(this.radio);
	this.radio.showingTrackInfo = true;
	Radio257319.prepareTrackInfoDialog(this.radio);
	this.radio.showDialog(2);
    }
}
