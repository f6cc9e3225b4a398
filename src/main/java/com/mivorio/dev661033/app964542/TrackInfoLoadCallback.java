package com.mivorio.dev661033.app964542;

final class TrackInfoLoadCallback
implements TrackInfoCallback {
	final Radio257290 radio;
	final AudioItem track;

	TrackInfoLoadCallback(Radio257290 r, AudioItem t) {
		radio = r;
		track = t;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Get rid of the "Loading track info..." dialog
		radio.removeDialog(3);

		radio.closeCurrentTrackInfoPane();

		radio.trackTitle = track.title;

		if (trackInfo != null) {
			// Populate the track info elements

			radio.trackArtist = trackInfo.artist;

			radio.trackAlbum = trackInfo.album;

			radio.trackComment = trackInfo.comment;
		} else {
			// Clear the track info elements

			radio.trackArtist = "";

			radio.trackAlbum = "";

			radio.trackComment = "";
		}

		// Notes are cleared whether or not track info arrived.
		radio.trackNotes = "";

		radio.trackUrl = track.url;

		radio.updateTrackInfo();

		// Set after updateTrackInfo and before refreshButtonsAndTimer, so the refresh sees that
		// track info is present.
		radio.hasTrackInfo = true;

		radio.refreshButtonsAndTimer();

		// Bring up a new "Track Info" dialog
		radio.showDialog(2);
	}
}
