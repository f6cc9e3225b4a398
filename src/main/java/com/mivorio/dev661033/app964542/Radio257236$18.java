package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257236$18
        implements Runnable
{
    final Radio257236 outer;

    Radio257236$18(Radio257236 radio)
    {
        outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
