/*
 * Result listener bound to one Radio257278 and one AudioItem: a loaded result is passed with the
 * item to Radio257278.access$3100, while errors only store lastBadHtml on the Radio257278, and
 * only for codes -1 and -3.
 */
package com.mivorio.dev661033.app964542;

final class Radio257278$15 implements MetadataTask2.ResultListener {
    /*synthetic*/ final Radio257278 this$0;

    final /* synthetic */ AudioItem val$item;

    Radio257278$15(final Radio257278 radio, final AudioItem val$item) {
        this.this$0 = radio;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        Radio257278.access$3100(this.this$0, this.val$item, result);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
        }
    }
}
