/*
 * Track-info callback that removes dialog 3, fills radio's trackInfo fields from the AudioItem and
 * the received TrackInfo, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257299$16 implements TrackInfoCallback
{
    Radio257299$16(Radio257299 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio257299.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null TrackInfo gives empty artist, album and year, so the dialog still opens with the
        // item's title and description; the shoutcast field is cleared in both cases.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257299.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio257299.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio257299 radio;
    final AudioItem item;
}
