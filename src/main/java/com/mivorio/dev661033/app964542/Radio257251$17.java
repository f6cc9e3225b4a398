package com.mivorio.dev661033.app964542;

final class Radio257251$17 implements Runnable {
	final Radio257251 radio;
	final AudioItem val$item;

	Radio257251$17(Radio257251 radio, AudioItem audioItem) {
		this.radio = radio;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		// Same display as with loaded track info, but everything except title and description is
		// blank.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.stopTrackInfoLoading();
		radio.trackInfoTitle = val$item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$item.description;
		// The fields must be filled before the views read them.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
