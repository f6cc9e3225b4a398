/*
 * Shows track info for one audio item using only the item itself: dialog 3, the notification
 * dialog and the notification are removed, and the title and description come from the item.
 * Artist, album, year and shoutcast are set to empty strings, and then dialog 2 is shown.
 */
package com.mivorio.dev661033.app964542;

final class Radio257284$17
  implements Runnable
{
  final Radio257284 radio;
  final AudioItem item;

  Radio257284$17(Radio257284 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.removeNotificationDialog();
    this.radio.hideNotification();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
