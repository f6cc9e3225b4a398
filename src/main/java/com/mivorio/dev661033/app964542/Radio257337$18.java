/*
 * Runnable that closes dialog 3 and shows a toast telling the user track info could not be
 * fetched.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257337$18 implements Runnable
{
    final /* synthetic */ Radio257337 this$0;
    
    Radio257337$18( final Radio257337 this$0 ) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog( 3 );
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText( this.this$0, R.string.unable_to_get_track_info, 1 )
                .show();
    }
}
