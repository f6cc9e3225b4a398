package com.mivorio.dev661033.app964542;

final class Radio257274$16 implements TrackInfoCallback
{
    final Radio257274 radio;
    final AudioItem item;

    Radio257274$16(Radio257274 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The dialogs are swapped before the new track fields are filled in.
        radio.removeDialog(3);
        radio.deactivatePlayItem();
        radio.trackInfoTitle = item.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            // Missing info becomes empty strings, so values from an earlier track are not shown.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields are set before buildTrackInfo, which reads this track's values.
        radio.buildTrackInfo();
        radio.showingTrackInfo = true;
        radio.activatePlayItem();
        radio.showDialog(2);
    }
}
