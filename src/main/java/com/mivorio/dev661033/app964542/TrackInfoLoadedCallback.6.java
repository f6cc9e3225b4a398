/*
 * Copies the result of a track-info lookup for one audio item into the radio's track-info fields,
 * then refreshes them and shows the dialog.
 */
package com.mivorio.dev661033.app964542;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio257321	radio;
	final AudioItem			item;
	
	TrackInfoLoadedCallback(Radio257321 radio, AudioItem item)
	{
		super();

		this.radio		= radio;
		this.item		= item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.stopTrackInfoLookup();
		// Title and description always come from the item, not from the lookup result; only
		// artist, album and year can come from the result.
		radio.trackInfoTitle = item.title;
		// fall back to empty fields when no track info was returned
		if(trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
