/*
 * Shows dialog 2 for one item using only the item's own title and description, with artist, album,
 * year and shoutcast fields left empty. It first removes dialog 3 and clears the track info
 * status.
 */
package com.mivorio.dev661033.app964542;

final class Radio257235$17 implements Runnable {
	final Radio257235 outer;
	final AudioItem item;

	Radio257235$17(final Radio257235 radio, final AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoStatus();
		outer.prepareTrackInfoView();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Called after all fields are set, so the texts reflect the item's title and description.
		outer.updateTrackInfoTexts();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
