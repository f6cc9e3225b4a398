/*
 * Listener that hands a metadata lookup result to the outer Radio257280 for display and keeps the
 * HTML of certain failures.
 */
package com.mivorio.dev661033.app964542;

final class Radio257280$15 implements MetadataTask2.ResultListener {
    final Radio257280 outer;
    final AudioItem audioItem;

    Radio257280$15(final Radio257280 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        outer.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(final String html, final int error) {
        // Only error codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
        switch (error) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
        }
    }

}
