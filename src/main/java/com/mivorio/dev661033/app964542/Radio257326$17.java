/*
 * Shows the owner's track info built only from the item's title and description, with artist,
 * album, year and shoutcast blank. Dialog 3 is removed first, then dialog 2 is shown.
 */
package com.mivorio.dev661033.app964542;

final class Radio257326$17
    implements Runnable
{
    Radio257326$17(Radio257326 radio257326, AudioItem audioItem)
    {
        owner = radio257326;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The dialog is prepared before the fields are set. Its contents come from the later
        // updateTrackInfoViews call.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Radio257326 owner;
    private final AudioItem item;
}
