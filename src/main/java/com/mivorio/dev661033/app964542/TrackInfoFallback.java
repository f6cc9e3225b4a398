/*
 * Clears dialog 3 and the pending track, dismisses the placeholder, then fills the track info
 * fields from the item alone before showing dialog 2.
 */
package com.mivorio.dev661033.app964542;

/**
 * Runnable that shows the track info dialog using only the data of the
 * audio item.
 */
final class TrackInfoFallback implements Runnable {
	final Radio257240 owner;
	final AudioItem item;
	
	TrackInfoFallback(Radio257240 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Radio257240.clearPendingTrack(this.owner);

		Radio257240.dismissPlaceholder(this.owner);

		this.owner.trackInfoTitle = this.item.title;
		// With no lookup result, artist, album, year and shoutcast are set to empty strings rather
		// than left with earlier values.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		Radio257240.updateTrackInfoFields(this.owner);

		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
