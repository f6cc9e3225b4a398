package com.mivorio.dev661033.app964542;

final class Radio257236$16
        implements TrackInfoCallback
{
    final Radio257236 outer;
    final AudioItem item;

    Radio257236$16(Radio257236 radio, AudioItem item1)
    {
        outer = radio;
        item = item1;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before dialog 2 opens.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result shows empty artist, album and year rather than keeping old values.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        // The cache is cleared only after the fields have been refreshed.
        outer.clearTrackInfoCache();
        outer.showDialog(2);
    }
}
