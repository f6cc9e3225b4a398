/*
 * Shows dialog 2 with only the AudioItem's title and description, clearing artist, album, year and
 * shoutcast; unlike Radio257299$16, access$5400 runs before the fields are set.
 */
package com.mivorio.dev661033.app964542;

final class Radio257299$17
    implements Runnable
{
    Radio257299$17(Radio257299 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio257299.access$5200(radio);
        Radio257299.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257299.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio257299 radio;
    final AudioItem item;
}
