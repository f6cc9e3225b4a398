/*
 * Shows the track info dialog using only the captured item's title and description, with the other
 * fields blank. Unlike the TrackInfo callback, it prepares the dialog before setting the fields
 * and then refreshes the views.
 */
package com.mivorio.dev661033.app964542;

final class Radio257319$17 implements Runnable {
    final Radio257319 radio;
    final AudioItem item;

    Radio257319$17(final Radio257319 soundcloudRadio, final AudioItem audioItem) {
	super();
	this.radio = soundcloudRadio;
	this.item = audioItem;
    }

    @Override
    public final void run() {
	this.radio.removeDialog(3);
	Radio257319.resetTrackInfoState(this.radio);
	Radio257319.prepareTrackInfoDialog(this.radio);
	this.radio.trackInfoTitle = this.item.title;
	this.radio.trackInfoArtist = "";
	this.radio.trackInfoAlbum = "";
	this.radio.trackInfoYear = "";
	this.radio.trackInfoShoutcast = "";
	this.radio.trackInfoDescription = this.item.description;
	Radio257319.updateTrackInfoViews(this.radio);
	this.radio.showingTrackInfo = true;
	this.radio.showDialog(2);
    }
}
