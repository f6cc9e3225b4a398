/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info text as a toast; duration
 * 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257278$18 implements Runnable {
    /*synthetic*/ final com.mivorio.dev661033.app964542.Radio257278 this$0;

    Radio257278$18(final com.mivorio.dev661033.app964542.Radio257278 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
