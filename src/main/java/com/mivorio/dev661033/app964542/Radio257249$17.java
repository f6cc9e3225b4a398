/*
 * Shows dialog 2 with showingTrackInfo set, using only the item's title and description and
 * leaving artist, album, year and shoutcast blank, after removing dialog 3 and closing any earlier
 * track info dialog and the menus.
 */
package com.mivorio.dev661033.app964542;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio257249 radio;

    final AudioItem item;

    ShowTrackInfoRunnable(Radio257249 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.closeTrackInfoDialog();
        radio.closeMenus();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.fillTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
