package com.mivorio.dev661033.app964542;

final class Radio257336$17 implements Runnable {
	final Radio257336 radio;
	final AudioItem item;
	
	Radio257336$17(Radio257336 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
        // Same steps as when track info arrives, but artist, album and year are always blank.
        radio.removeDialog(3);

        Radio257336.access$5200(radio);
	    Radio257336.access$5400(radio);

	    radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    Radio257336.access$5000(radio);
	    radio.showingTrackInfo = true;
	    // Opened last, after every field has been set for this item.
	    radio.showDialog(2);
	}
}
