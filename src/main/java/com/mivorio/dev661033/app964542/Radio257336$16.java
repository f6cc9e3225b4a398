package com.mivorio.dev661033.app964542;

final class Radio257336$16 implements TrackInfoCallback {
	final Radio257336 radio;
	final AudioItem item;

	Radio257336$16(Radio257336 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
	    // The dialog with id 3 is closed before dialog 2 opens.
	    radio.removeDialog(3);
	    
	    Radio257336.access$5200(radio);
	    radio.trackInfoTitle = item.title;
	    // Without track info, artist, album and year are blanked so values from an earlier track
	    // do not show.
	    if (info != null) {
    	    radio.trackInfoArtist = info.artist;
    	    radio.trackInfoAlbum = info.album;
    	    radio.trackInfoYear = info.year;
	    } else {
    	    radio.trackInfoArtist = "";
    	    radio.trackInfoAlbum = "";
    	    radio.trackInfoYear = "";
	    }
	    // Always cleared here, whether or not track info arrived.
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    
	    Radio257336.access$5000(radio);
	    radio.showingTrackInfo = true;
	    Radio257336.access$5400(radio);
	    // All fields are set before the dialog opens, so it shows this item.
	    radio.showDialog(2);
	}
}
