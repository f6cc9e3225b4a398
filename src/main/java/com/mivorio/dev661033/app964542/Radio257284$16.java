/*
 * Fills in the radio's track-info fields for one audio item and then shows them. It removes dialog
 * 3 and the notification dialog, takes the title and description from the item, and takes artist,
 * album and year from the received info, with empty strings when that info is null. It then shows
 * dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257284$16
  implements TrackInfoCallback
{
  final Radio257284 radio;
  final AudioItem item;

  Radio257284$16(Radio257284 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.radio.removeDialog(3);
    this.radio.removeNotificationDialog();
    this.radio.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The shoutcast field is cleared in both branches.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.hideNotification();
    this.radio.showDialog(2);
  }
}
