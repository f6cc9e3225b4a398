/*
 * Receives the outcome of a metadata lookup for one audio item on behalf of a Radio257245. A
 * resolved track goes with its item to showTrackInfo, while an error only records the status text
 * in lastBadHtml.
 */
package com.mivorio.dev661033.app964542;

/** Inner class Radio257245$15.
 * 
 */
final class Radio257245$15 implements MetadataTask2.ResultListener {

	final Radio257245 radio;
    final AudioItem item;
    
	Radio257245$15(Radio257245 radio, AudioItem item) {
	    this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onTrackResolved(LoadResult loadResult) {
        radio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onTrackError(String lastStatus, int errorCode) {
        // Only error codes -3 and -1 keep the status text.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        radio.lastBadHtml = lastStatus;
    }
}
