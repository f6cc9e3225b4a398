/*
 * Removes dialog 3 and shows track-info dialog 2 using only the item's own title and description,
 * with artist, album, year and shoutcast set blank. The views are refreshed before
 * showingTrackInfo is set and the dialog is shown.
 */
package com.mivorio.dev661033.app964542;

final class Radio257241ShowInfoRunnable
    implements Runnable
{

    Radio257241ShowInfoRunnable(Radio257241 radio257241, AudioItem audioitem)
    {
        radio = radio257241;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio257241.resetTrackInfo(radio);
        Radio257241.prepareTrackInfoDialog(radio);
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        Radio257241.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio257241 radio;
    final AudioItem item;
}
