/*
 * Fallback for station Radio257274 when an asset cannot be read: run() removes dialog 3, clears
 * trackInfoTask and trackInfoItem, fills the track-info fields from the item alone and shows
 * dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class AssetLoadFailedRunnable implements Runnable
{
    final Radio257274 radio;
    final AudioItem item;

    AssetLoadFailedRunnable(Radio257274 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the track dialog with only the item's title and description. The other fields are
        // cleared so nothing from an earlier track remains.
        radio.removeDialog(3);
        // The request fields are cleared first, so no finished task or item stays referenced by
        // the station.
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The dialog's text starts at the top for the new track.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
