/*
 * Fills Radio257288's track-info fields from the tags fetched for one item, then shows dialog 2 in
 * place of dialog 3. Clearing pendingTask and pendingItem records that no fetch is outstanding.
 */
package com.mivorio.dev661033.app964542;

final class RemoteMetadataCallback implements TrackInfoCallback {
	private final Radio257288 owner;
	private final AudioItem item;

	RemoteMetadataCallback(final Radio257288 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
    	// The fields are filled before showDialog(2) so the dialog shows them. A null trackInfo
    	// blanks artist, album and year instead of keeping earlier values.
    	owner.removeDialog(3);
	    // Cleared first so the activity no longer treats this fetch as running once the dialog is
	    // up.
	    owner.pendingTask = null;
	    owner.pendingItem = null;
	    owner.trackInfoTitle = item.title;
	    if (trackInfo != null) {
	        owner.trackInfoArtist = trackInfo.artist;
	        owner.trackInfoAlbum = trackInfo.album;
	        owner.trackInfoYear = trackInfo.year;
	    }
	    else {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
	    }
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    // Every new track opens the dialog scrolled to the top.
	    owner.trackInfoScrollY = 0;
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
}
