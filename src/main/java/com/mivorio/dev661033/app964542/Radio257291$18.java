/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257291$18 implements Runnable {
    final Radio257291 activity;

    Radio257291$18(Radio257291 radio)
    {
        activity = radio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
