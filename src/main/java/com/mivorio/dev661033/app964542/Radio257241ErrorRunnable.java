/*
 * Removes dialog 3 on the given Radio257241 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257241ErrorRunnable
    implements Runnable
{

    Radio257241ErrorRunnable(Radio257241 radio257241)
    {
        radio = radio257241;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio257241 radio;
}
