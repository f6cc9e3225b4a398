/*
 * Shows the track info dialog for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast empty.
 */
package com.mivorio.dev661033.app964542;

final class Radio257261$17
	implements Runnable
{
	
	final Radio257261 owner;
	final AudioItem item;
	
	Radio257261$17(Radio257261 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio257261.access$5200(owner);
        Radio257261.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio257261.access$5000(owner);
        owner.showingTrackInfo = true;
        // The fields are set before showDialog(2) so the dialog opens with them.
        owner.showDialog(2);
	}
	
}
