/*
 * Callback that fills the radio's track info fields from a loaded TrackInfo and the item, after
 * removing dialog 3 and dismissing the open track info dialog, then shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

/** Handles result of TrackInfo retrieval and displays TrackInfo in a dialog. */
final class Radio257327$16
        implements TrackInfoCallback{
	final Radio257327 radio;
	final AudioItem item;

        Radio257327$16(Radio257327 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
        }

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo){
        radio.removeDialog(3);
        Radio257327.dismissTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null){
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;            
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on both paths.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoState();
        radio.showingTrackInfo = true;
        Radio257327.refreshTrackInfoView(radio);
        radio.showDialog(2);
	}
}
