/*
 * Fills the outer activity's track info fields from a lookup result for one item and then shows
 * dialog 2. A null result leaves artist, album and year empty, while the title and description
 * always come from the item itself.
 */
package com.mivorio.dev661033.app964542;

final class Radio257235$16 implements TrackInfoCallback {
	final Radio257235 outer;
	final AudioItem item;

	Radio257235$16(final Radio257235 radio, final AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed first, before dialog 2 is shown.
		outer.removeDialog(3);
		outer.clearTrackInfoStatus();
		outer.trackInfoTitle = item.title;
		if(info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Runs after every field is assigned, so the texts show the values set above.
		outer.updateTrackInfoTexts();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoView();
		outer.showDialog(2);
	}
}
