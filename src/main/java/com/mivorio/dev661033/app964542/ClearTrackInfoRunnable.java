/*
 * Runnable that removes dialog 3 from a Radio257274 activity and shows the
 * unable_to_get_track_info string as a long toast, with the activity as context.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class ClearTrackInfoRunnable implements Runnable
{
    final Radio257274 radio;

    ClearTrackInfoRunnable(Radio257274 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
