/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a toast with
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257257$18
implements Runnable {
    final Radio257257 this$0;

    Radio257257$18(Radio257257 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
