/*
 * Fills the activity's track-info fields when a TrackInfo lookup for one item finishes, then shows
 * dialog 2. Title and description come from the item, while artist, album and year come from the
 * result, or are blank when it is null. Unlike Radio257241ShowInfoRunnable, prepareTrackInfoDialog
 * runs after the views are refreshed.
 */
package com.mivorio.dev661033.app964542;

final class Radio257241TrackInfoCallback implements TrackInfoListener
{

    Radio257241TrackInfoCallback(Radio257241 radio257241, AudioItem audioitem)
    {
        radio = radio257241;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio257241.resetTrackInfo(radio);
        radio.infoTitle = item.title;
        if(trackInfo != null)
        {
            radio.infoArtist = trackInfo.artist;
            radio.infoAlbum = trackInfo.album;
            radio.infoYear = trackInfo.year;
        } else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        Radio257241.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio257241.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }

    final Radio257241 radio;
    final AudioItem item;
}
