/*
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
 * fields are cleared so nothing from a previous track remains.
 */
package com.mivorio.dev661033.app964542;

final class ShowTrackInfoTask implements Runnable {
	final Radio257243 radio;
	final AudioItem item;

	ShowTrackInfoTask(Radio257243 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.resetCoverLoadingFields();
		radio.hideLoading();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.createTrackInfoShareString();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
