/*
 * Shows the track info dialog for one audio item with only its title and description, blanking
 * artist, album, year and shoutcast. First it removes dialog 3 and clears the pending request.
 */
package com.mivorio.dev661033.app964542;

final class Radio257324$17 implements Runnable
{

    final  Radio257324 this$0;
    final AudioItem audioItem;

    Radio257324$17(Radio257324 radio, AudioItem audioItem)
    {
        this$0 = radio;
        this.audioItem = audioItem;
    }

    @Override
    public void run()
    {
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.refreshTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
