/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3.
 */
package com.mivorio.dev661033.app964542;

final class Radio257297$17 implements Runnable {
    final Radio257297 radio;
    final AudioItem item;

	Radio257297$17(Radio257297 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void run() {
        radio.removeDialog(3);
        Radio257297.access$5200(radio);
        Radio257297.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // Empty strings rather than null are stored for the unknown fields, as in the callback's
        // null-info case, so no earlier track's details remain.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257297.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
