/*
 * Shows the track-info dialog for an item without lookup details. It removes dialog 3, blanks
 * artist, title, album and comment, keeps the item's title and URL, and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257254$17 implements Runnable
{
  final Radio257254 radio;
  final AudioItem item;
  
  Radio257254$17(Radio257254 param, AudioItem paramAudioItem)
  {
    radio = param;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio257254.access$5200(radio);
    Radio257254.access$5400(radio);
    radio.infoItemTitle = item.title;
    radio.infoArtist = "";
    radio.infoTitle = "";
    radio.infoAlbum = "";
    radio.infoComment = "";
    radio.infoItemUrl = item.url;
    Radio257254.access$5000(radio);
    radio.trackInfoVisible = true;
    radio.showDialog(2);
  }
}
