/*
 * Swaps dialog 3 for dialog 2 on the owner, filling its track info from only the item's title and
 * description.
 */
package com.mivorio.dev661033.app964542;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio257296 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio257296 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.startProgressUpdate();
		owner.cancelProgressUpdate();
		owner.trackInfoTitle = item.title;
		// Blanked so that an earlier track's artist, album, year and shoutcast values do not
		// linger.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.notifyTrackInfoChanged();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
