/*
 * Listens for a stream info lookup for one audio item. On success it asks the owner to show that
 * item's track info. For two specific failure codes it keeps the returned HTML on the owner.
 */
package com.mivorio.dev661033.app964542;

final class Radio257326$15 implements StreamInfoTask.ResultListener {
    Radio257326$15(Radio257326 radio257326, AudioItem audioItem) {
        this.owner = radio257326;
        this.item = audioItem;
    }

    @Override
    public final void onFailure(String lastBadHtml, int statusCode) {
        switch (statusCode){
            // Codes -3 and -1 both fall through to storing the HTML. Any other code leaves the
            // owner unchanged.
            case -3:
            case -1:
                owner.lastBadHtml = lastBadHtml;
            default:
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    private final Radio257326 owner;
    private final AudioItem item;
}
