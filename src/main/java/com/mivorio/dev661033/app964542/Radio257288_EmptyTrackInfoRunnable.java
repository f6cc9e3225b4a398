/*
 * Runnable that refills a Radio257288's track-info dialog from an AudioItem alone. It removes
 * dialog 3, calls stopTrackInfoRequest and resetTrackInfoDialog, keeps only the title and
 * description, blanks the other fields and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257288_EmptyTrackInfoRunnable implements Runnable {
	private final Radio257288 owner;
	private final AudioItem item;
	
	Radio257288_EmptyTrackInfoRunnable(final Radio257288 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
	    owner.stopTrackInfoRequest();
	    owner.resetTrackInfoDialog();
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
        // The dialog is updated before showDialog(2), so it opens with the new values.
        owner.updateTrackInfoDialog();
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
}
