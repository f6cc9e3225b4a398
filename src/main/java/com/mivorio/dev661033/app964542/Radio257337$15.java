/*
 * Result listener bound to one AudioItem: it passes a StreamInfo result to
 * Radio257337.showTrackInfo along with that item, and it stores the HTML from some status reports
 * on the Radio257337 instance.
 */
package com.mivorio.dev661033.app964542;

final class Radio257337$15 implements StreamInfoFetcher.ResultListener
{
    final /* synthetic */ Radio257337 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Radio257337$15( final Radio257337 this$0, final AudioItem val$item ) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void onResult( final StreamInfo streamInfo ) {
        this.this$0.showTrackInfo( this.val$item, streamInfo );
    }
    
    @Override
    public void onStatus( final String lastBadHtml, final int n ) {
        // Only status codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if ( n != -3 && n != -1 ) {
            return;
        }
        this.this$0.lastBadHtml = lastBadHtml;
    }
}
