package com.mivorio.dev661033.app964542;

final class Radio257335$17 implements Runnable
{
  final Radio257335 owner;
  final AudioItem item;
  
  Radio257335$17(Radio257335 radio, AudioItem audioItem)
  {
    owner = radio;
    item = audioItem;
  }
  
  /**
   * Shows the same track-info dialog with no lookup data: only the item's title and description
   * are filled, and every other field is blank.
   */
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Radio257335.clearTrackInfoViews(owner);
    Radio257335.prepareTrackInfoDialog(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio257335.refreshTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
