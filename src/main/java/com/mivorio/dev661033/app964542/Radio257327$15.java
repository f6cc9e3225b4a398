/*
 * Handles the outcome of a stream info request for one item: a loaded result goes to
 * Radio257327.showTrackInfo, while error codes -1 or -3 store the caller in radio.lastInfoUrl.
 */
package com.mivorio.dev661033.app964542;

/** Listener for the result of a stream info request. */
final class Radio257327$15
        implements StreamInfoTask.ResultListener{
	final Radio257327 radio;
	final AudioItem item;

        Radio257327$15(Radio257327 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
        }

	@Override
	public final void onStreamInfoLoaded(StreamInfo result){
    	Radio257327.showTrackInfo(radio, item, result);
	}

	@Override
	public final void onStreamInfoError(String caller, int error){
        if ((error == -3) || (error == -1)){
            radio.lastInfoUrl = caller;
    	}
	}
}
