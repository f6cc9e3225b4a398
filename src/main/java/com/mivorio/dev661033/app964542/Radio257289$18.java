/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

/* compiled from: Radio257289 */
final class Radio257289$18 implements Runnable {
    final /* synthetic */ Radio257289 this$0;

    Radio257289$18(Radio257289 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
