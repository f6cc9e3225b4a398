/*
 * Fills the radio's track-info fields from the audio item alone and leaves artist, album, year and
 * comment empty; unlike ShowTrackInfoCallback, it refreshes the display before the fields are set.
 */
package com.mivorio.dev661033.app964542;

final class ShowTrackInfoFallback implements Runnable
{
    final Radio257263 radio;
    final AudioItem item;

    ShowTrackInfoFallback(Radio257263 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio257263.clearTrackInfoState(radio);

        Radio257263.refreshTrackInfoDisplay(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoComment = "";
        radio.trackInfoDescription = item.description;

        Radio257263.updateTrackInfoViews(radio);

        radio.trackInfoUpdated = true;
        radio.showDialog(2);
    }
}
