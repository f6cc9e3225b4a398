/*
 * Receives stream-info results for one audio item on behalf of the activity. A result shows the
 * track info; an error stores the bad HTML only for codes -3 and -1 and ignores all other codes.
 */
package com.mivorio.dev661033.app964542;

final class Radio257315$15 implements StreamInfoTask.ResultListener {
    final Radio257315 activity;
    final AudioItem item;
    
    Radio257315$15(final Radio257315 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
	public final void onResult(final StreamInfo streamInfo) {
        this.activity.showTrackInfo(item, streamInfo);
    }
    
    @Override
	public final void onError(final String lastBadHtml, final int code) {
        if (code != -3 && code != -1) {
            return;
        }
        this.activity.lastBadHtml = lastBadHtml;
    }
}
