/*
 * Runnable that opens the track info dialog for an item with no looked-up details: only title and
 * description are kept, while artist, album, year and Shoutcast are set empty.
 */
package com.mivorio.dev661033.app964542;

/** Displays track info when no track info is available. */
final class Radio257327$17
        implements Runnable{
	final Radio257327 radio;
	final AudioItem item;

        Radio257327$17(Radio257327 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
        }

	@Override
	public final void run(){
    	radio.removeDialog(3);
    	Radio257327.dismissTrackInfoDialog(radio);
    	// Here the view is refreshed before the fields below are reassigned, unlike
    	// Radio257327$16.
    	Radio257327.refreshTrackInfoView(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoState();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
