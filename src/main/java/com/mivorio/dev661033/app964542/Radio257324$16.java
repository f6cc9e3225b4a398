/*
 * Fills the owning Radio257324's track info fields for one audio item, after removing dialog 3 and
 * clearing the pending request, then shows dialog 2. Title and description always come from the
 * audio item; a null info blanks artist, album and year, and the shoutcast field is always
 * emptied.
 */
package com.mivorio.dev661033.app964542;

final class Radio257324$16 implements TrackInfoCallback
{

    final  Radio257324 this$0;
    final AudioItem audioItem;
    Radio257324$16(Radio257324 radio, AudioItem audioItem)
    {
        this$0 = radio;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfoReceived(TrackInfo info)
    {
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.trackInfoTitle = audioItem.title;
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        // The text is refreshed and the dialog prepared before showDialog, so dialog 2 opens with
        // the new values.
        this$0.refreshTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
