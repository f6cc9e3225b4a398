/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257272$18 implements Runnable {
    final Radio257272 owner;
    
    Radio257272$18(Radio257272 radio257272) {
        super();
        this.owner = radio257272;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
