/*
 * Shows the track info dialog for one AudioItem with only its title and description, leaving every
 * other field blank. Before that, it removes dialog 3 and stops the refresh animation.
 */
package com.mivorio.dev661033.app964542;

final class Radio257242$17
  implements Runnable
{
  final Radio257242 radio;
  final AudioItem item;
  
  Radio257242$17(Radio257242 paramRadio257242, AudioItem paramAudioItem)
  {
    radio = paramRadio257242;
    item = paramAudioItem;
  }
  
  public final void run()
  {
    radio.removeDialog(3);
    Radio257242.stopRefreshAnimation(radio);
    // The views are updated here, before the fields below are assigned.
    Radio257242.updateTrackInfoViews(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio257242.clearTrackInfoFields(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
