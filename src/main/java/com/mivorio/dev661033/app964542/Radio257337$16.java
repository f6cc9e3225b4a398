/*
 * Track-info callback bound to one AudioItem: it closes dialog 3, clears the track-info fields on
 * Radio257337 and refills them from the result, refreshes views and controls, then opens dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257337$16 implements TrackInfoCallback
{
    final /* synthetic */ Radio257337 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Radio257337$16( final Radio257337 this$0, final AudioItem val$item ) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void onTrackInfo( final TrackInfo trackInfo ) {
        this.this$0.removeDialog( 3 );
        // resetTrackInfo runs before the fields are set so that it cannot clear the new values.
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoItemTitle = this.val$item.title;
        if ( trackInfo != null ) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoTitle = trackInfo.title;
            this.this$0.trackInfoAlbum = trackInfo.album;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoTitle = "";
            this.this$0.trackInfoAlbum = "";
        }
        this.this$0.trackInfoDetails = "";
        this.this$0.trackInfoItemUrl = this.val$item.url;
        this.this$0.updateTrackInfoViews();
        // hasTrackInfo is set before updateControlsForTrackInfo, so the controls see the new
        // state.
        this.this$0.hasTrackInfo = true;
        this.this$0.updateControlsForTrackInfo();
        this.this$0.showDialog( 2 );
    }
}
