package com.mivorio.dev661033.app964542;

import android.widget.Toast;

/** <p>
 * Shows a toast notification when track info download fails
 * </p>
 */
final class TrackInfoErrorNotifier implements Runnable {

    /** Access to the main activity in order to handle the result */
    final Radio257320 radio;

    /**
     * Constructor
     * @param radio the main activity in order to handle the result
     */
    TrackInfoErrorNotifier(Radio257320 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Only closes dialog 3 and shows the toast. The track info fields and the pending request
        // are left as they are.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
