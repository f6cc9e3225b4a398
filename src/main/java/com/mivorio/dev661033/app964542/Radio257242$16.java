/*
 * Fills the track info fields of Radio257242 for one AudioItem when track info arrives, then shows
 * dialog 2 after removing dialog 3. Title and description always come from the item. Artist, album
 * and year come from the TrackInfo, or are blank when it is null.
 */
package com.mivorio.dev661033.app964542;

final class Radio257242$16
  implements TrackInfoCallback
{
  final Radio257242 radio;
  final AudioItem item;
  
  Radio257242$16(Radio257242 paramRadio257242, AudioItem paramAudioItem)
  {
    radio = paramRadio257242;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    radio.removeDialog(3);
    Radio257242.stopRefreshAnimation(radio);
    radio.trackInfoTitle = item.title;
    if (paramTrackInfo != null)
    {
      radio.trackInfoArtist = paramTrackInfo.artist;
      radio.trackInfoAlbum = paramTrackInfo.album;
      radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // The fields are assigned before clearTrackInfoFields and updateTrackInfoViews run, and
    // showingTrackInfo is set before the views update.
    Radio257242.clearTrackInfoFields(radio);
    radio.showingTrackInfo = true;
    Radio257242.updateTrackInfoViews(radio);
    radio.showDialog(2);
  }
}
