package com.mivorio.dev661033.app964542;

/**
 * Shows the track info dialog with only the audio item's own title and description.
 */
final class Radio257231$17 implements Runnable {
	final Radio257231 radio;
	final AudioItem item;

	Radio257231$17(Radio257231 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This sets the same fields the lookup callback sets for a null result, but here play
		// controls are hidden before the fields are filled.
		radio.removeDialog(3);
		radio.stopLoadingTrackInfo();
		radio.hidePlayControls();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateMediaMeta();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
