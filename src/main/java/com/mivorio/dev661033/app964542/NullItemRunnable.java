package com.mivorio.dev661033.app964542;

import android.widget.Toast;

final class NullItemRunnable implements Runnable
{
    final /* synthetic */ Radio257262 this$0;

    NullItemRunnable(final Radio257262 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3 and shows a Toast with a duration of 1, which is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
