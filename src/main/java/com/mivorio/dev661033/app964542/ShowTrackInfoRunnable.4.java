/*
 * Fills the radio's track-info fields from the item's title and description alone, blanks the
 * artist, album, year and Shoutcast fields, then refreshes them and shows the dialog.
 */
package com.mivorio.dev661033.app964542;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio257321	radio;
	final AudioItem			item;
	
	ShowTrackInfoRunnable(Radio257321 radio, AudioItem item)
	{
		super();

		this.radio		= radio;
		this.item		= item;
	}
	

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.stopTrackInfoLookup();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
