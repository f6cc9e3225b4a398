/*
 * Runnable that shows track info for an item from its own title and description only: it removes
 * dialog 3, stops the owner's info timer and progress, blanks the artist, album, year and
 * shoutcast fields, refreshes the view and then shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class FallbackTrackInfoTask implements Runnable {
	final Radio257325 owner;
	final AudioItem item;
	
	FallbackTrackInfoTask(final Radio257325 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.removeTrackInfoTimer();
		owner.stopTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoView();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
