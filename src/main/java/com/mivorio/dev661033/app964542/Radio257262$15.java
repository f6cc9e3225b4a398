package com.mivorio.dev661033.app964542;

/**
 * Sends the metadata result for one AudioItem to Radio257262.showTrackInfo.
 */
final class Radio257262$15 implements MetadataTask2.ResultListener
{
    final /* synthetic */ Radio257262 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio257262$15(final Radio257262 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(final LoadResult loadResult) {
        Radio257262.showTrackInfo(this.this$0, this.val$item, loadResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        switch (n) {
            // Only codes -3 and -1 keep lastBadHtml on the activity; every other code is ignored.
            case -3:
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
                break;
            }
            default: {
                break;
            }
        }
    }
}
