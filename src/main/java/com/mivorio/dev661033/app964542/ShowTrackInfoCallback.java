/*
 * Fills the radio's track-info fields from the audio item and any track info received, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class ShowTrackInfoCallback implements TrackInfoCallback
{
    final Radio257263 radio;
    final AudioItem item;

    ShowTrackInfoCallback(Radio257263 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        Radio257263.clearTrackInfoState(radio);

        radio.trackInfoTitle = item.title;

        // A null info sets artist, album and year to empty strings, so no value from an earlier
        // track remains.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoComment = "";

        radio.trackInfoDescription = item.description;

        Radio257263.updateTrackInfoViews(radio);

        radio.trackInfoUpdated = true;
        Radio257263.refreshTrackInfoDisplay(radio);
        radio.showDialog(2);
    }
}
