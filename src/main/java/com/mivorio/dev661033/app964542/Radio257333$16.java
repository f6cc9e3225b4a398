/*
 * Track-info callback that removes dialog 3 and fills the radio's track fields from the item and
 * the TrackInfo. When TrackInfo is null, artist, album and year are set to empty strings. It then
 * marks track info as showing and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257333$16 implements TrackInfoCallback {
	Radio257333$16(Radio257333 rd, AudioItem ai) {
		radio = rd;
		item = ai;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio257333.access$5200(radio);
		radio.trackTitle = item.title;
		if (null != trackInfo) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio257333.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio257333.access$5400(radio);
		radio.showDialog(2);
	}

	final Radio257333 radio;
	final AudioItem item;
}
