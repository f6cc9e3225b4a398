/*
 * On receiving track info, closes dialog 3, stops the spinner, fills the Radio257268 track-info
 * fields from the captured item's title and description and from the TrackInfo, then shows dialog
 * 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257268$16 implements TrackInfoCallback {
	final Radio257268 this$0;
	final AudioItem val$item;

	Radio257268$16(Radio257268 radio257268, AudioItem item) {
		this.this$0= radio257268;
		this.val$item= item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		
		this.this$0.stopTrackInfoSpinner();

		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear ="";
		}
		
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		this.this$0.fillTrackInfoFields();
		
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}

}
