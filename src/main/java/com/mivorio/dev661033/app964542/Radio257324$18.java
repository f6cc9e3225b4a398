/*
 * Removes dialog 3 on the owning Radio257324 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class Radio257324$18 implements Runnable
{

    final  Radio257324 this$0;
    Radio257324$18(Radio257324 radio)
    {
        this$0 = radio;
    }

    @Override
    public void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
