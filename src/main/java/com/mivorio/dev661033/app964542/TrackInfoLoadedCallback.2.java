/*
 * Copies a finished track info lookup into the owner's fields, pairing it with the item's title
 * and description, refreshes the fields, then dismisses the placeholder and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

/**
 * Callback to update the UI track info display when track info has loaded
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio257240 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio257240 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Process loaded track info
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		
		Radio257240.clearPendingTrack(this.owner);
		
		this.owner.trackInfoTitle = this.item.title;
		// A null info still produces a dialog, with artist, album and year blanked to empty
		// strings.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Shoutcast is always cleared here, whether or not info was found.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		Radio257240.updateTrackInfoFields(this.owner);
		this.owner.showingTrackInfo = true;
		
		Radio257240.dismissPlaceholder(this.owner);
		
		this.owner.showDialog(2);
	}
}
