/*
 * A Runnable that closes dialog 3 and resets track-info loading, fills the radio's track-info
 * fields with the item's title and description while blanking the rest, then refreshes the views
 * and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257269EmptyInfoRunnable implements Runnable {
	final Radio257269 radio;
	final AudioItem item;
	
	Radio257269EmptyInfoRunnable(Radio257269 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio257269.resetTrackInfoLoading(radio);
		
		Radio257269.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio257269.refreshTrackInfoViews(radio);
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
