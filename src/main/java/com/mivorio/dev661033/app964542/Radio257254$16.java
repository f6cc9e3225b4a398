/*
 * Handles a track-info lookup for one audio item: removes dialog 3, fills the Radio257254 info
 * fields from the result, marks track info visible and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257254$16 implements TrackInfoCallback
{
  final Radio257254 radio;
  final AudioItem item;
  
  Radio257254$16(Radio257254 param, AudioItem paramAudioItem)
  {
    radio = param;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    radio.removeDialog(3);
    Radio257254.access$5200(radio);
    radio.infoItemTitle = item.title;
    // A null result still shows the dialog, with blank artist, title and album; comment, item
    // title and URL are set the same way in both cases.
    if (paramTrackInfo != null)
    {
      radio.infoArtist = paramTrackInfo.artist;
      radio.infoTitle = paramTrackInfo.title;
      radio.infoAlbum = paramTrackInfo.album;
    }
    else
    {
      radio.infoArtist = "";
      radio.infoTitle = "";
      radio.infoAlbum = "";
    }
    radio.infoComment = "";
    radio.infoItemUrl = item.url;
    Radio257254.access$5000(radio);
    radio.trackInfoVisible = true;
    Radio257254.access$5400(radio);
    radio.showDialog(2);
  }
}
