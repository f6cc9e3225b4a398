/*
 * Runnable that removes dialog 3 from a Radio257262 activity and shows the
 * unable_to_get_track_info string as a long toast, with the activity as context.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class NullItemRunnable implements Runnable
{
    final Radio257262 radio;

    NullItemRunnable(final Radio257262 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Removes dialog 3 and shows a long Toast.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
