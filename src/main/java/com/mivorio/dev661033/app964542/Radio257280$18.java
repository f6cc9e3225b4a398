/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257280$18 implements Runnable {
    final Radio257280 outer;

    Radio257280$18(final Radio257280 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
