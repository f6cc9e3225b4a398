package com.mivorio.dev661033.app964542;

/**
 * Shows track info built from only the title and URL, with every other field cleared. The buttons
 * are refreshed before hasTrackInfo is set.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio257290 radio;
	final AudioItem track;
	
	ShowTrackInfoRunnable(Radio257290 r, AudioItem t) {
		radio = r;
		track = t;
	}
	
	@Override
	public final void run() {
		// Get rid of the "Loading track info..." dialog
		radio.removeDialog(3);

		radio.closeCurrentTrackInfoPane();

		radio.refreshButtonsAndTimer();

		radio.trackTitle = track.title;

		radio.trackArtist = "";

		radio.trackAlbum = "";

		radio.trackComment = "";

		radio.trackNotes = "";

		radio.trackUrl = track.url;

		radio.updateTrackInfo();

		radio.hasTrackInfo = true;

		// Bring up a new "Track Info" dialog
		radio.showDialog(2);
	}
}
