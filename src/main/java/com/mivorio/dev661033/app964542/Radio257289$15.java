/*
 * Forwards a stream info fetch result for one audio item to Radio257289.showTrackInfo; on error it
 * only stores the returned html, and only for some codes.
 */
package com.mivorio.dev661033.app964542;

/* compiled from: Radio257289 */
final class Radio257289$15 implements StreamInfoFetcher.ResultListener {
    final /* synthetic */ Radio257289 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio257289$15(Radio257289 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo result) {
        Radio257289.showTrackInfo(this.this$0, this.val$item, result);
    }

    @Override
    public final void onError(String html, int err) {
        // Only codes -3 and -1 keep the html in lastBadHtml; -2 and every other code are ignored,
        // so nothing is shown to the user.
        switch (err) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;
            case -2:
                return;
            default:
                return;
        }
    }
}
