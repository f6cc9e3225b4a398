package com.mivorio.dev661033.app964542;

import android.widget.Toast;

/**
 * Removes the owner's dialog 3 and tells the user, in a long toast, that track info could not be
 * fetched.
 */
final class Radio257326$18
    implements Runnable
{
    Radio257326$18(Radio257326 radio257326)
    {
        owner = radio257326;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio257326 owner;
}
