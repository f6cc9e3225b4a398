/*
 * Hands a StreamInfoTask result for one Radio257282 item to the activity's showTrackInfo. On error
 * it keeps the error string only for the two page-related codes.
 */
package com.mivorio.dev661033.app964542;

final class RadioStreamTaskCallback implements StreamInfoTask.ResultListener {
    final Radio257282 owner;
    final AudioItem audioItem;

    RadioStreamTaskCallback(final Radio257282 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final StreamInfo result) {
        // Also runs with null after an error, because StreamInfoTask calls onResult right after
        // onError.
        this.owner.showTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onError(final String badHtml, final int status) {
        // Only these two statuses keep the returned HTML in lastBadHtml; every other status is
        // ignored.
        switch (status) {
        case StreamInfoTask.BAD_STATUS_PAGE:
        case StreamInfoTask.NO_STATUS_PAGE:
            this.owner.lastBadHtml = badHtml;
        }
    }
}
