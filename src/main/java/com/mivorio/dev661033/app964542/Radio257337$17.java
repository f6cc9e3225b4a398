/*
 * Runnable bound to one AudioItem that opens dialog 2 with only the item's title and URL filled in
 * and every other track-info field empty.
 */
package com.mivorio.dev661033.app964542;

final class Radio257337$17 implements Runnable
{
    final /* synthetic */ Radio257337 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Radio257337$17( final Radio257337 this$0, final AudioItem val$item ) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog( 3 );
        this.this$0.resetTrackInfo();
        // Here the controls are updated right after the reset, before hasTrackInfo is set to true
        // below, whereas Radio257337$16 updates them after setting it.
        this.this$0.updateControlsForTrackInfo();
        this.this$0.trackInfoItemTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoTitle = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoDetails = "";
        this.this$0.trackInfoItemUrl = this.val$item.url;
        this.this$0.updateTrackInfoViews();
        this.this$0.hasTrackInfo = true;
        this.this$0.showDialog( 2 );
    }
}
