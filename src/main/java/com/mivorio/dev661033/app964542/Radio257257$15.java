/*
 * Result listener bound to one AudioItem and its Radio257257. On success it passes the LoadResult,
 * together with that item, to Radio257257.access$3100. On error it stores the html in lastBadHtml
 * only for codes -3 and -1.
 */
package com.mivorio.dev661033.app964542;

final class Radio257257$15
implements MetadataTask2.ResultListener {
    final AudioItem val$finalItem;
    final Radio257257 this$0;

    Radio257257$15(Radio257257 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$finalItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Radio257257.access$3100(this.this$0, this.val$finalItem, loadResult);
    }

    @Override
    public final void onError(String html, int code) {
        // Only the error codes -3 and -1 keep the response
        if (code != -3 && code != -1) {
            return;
        }
        this.this$0.lastBadHtml = html;
    }
}
