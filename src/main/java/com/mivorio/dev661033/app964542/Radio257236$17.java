package com.mivorio.dev661033.app964542;

final class Radio257236$17
        implements Runnable
{
    final Radio257236 outer;
    final AudioItem item;

    Radio257236$17(Radio257236 radio, AudioItem item1)
    {
        outer = radio;
        item = item1;
    }

    @Override
    public final void run()
    {
        // Same display as a lookup without result: only title and description are filled.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Unlike the callback, the cache is cleared before the fields are set.
        outer.clearTrackInfoCache();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
