/*
 * Removes dialog 3, then shows a long toast from a string resource.
 */
package com.mivorio.dev661033.app964542;

import android.widget.Toast;

// reports that no track info could be retrieved
final class Radio257246$18 implements Runnable {
    
    final Radio257246 radio;
    
    Radio257246$18(Radio257246 radio$) {
        this.radio = radio$;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        // The radio object is passed as the toast's Context.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
