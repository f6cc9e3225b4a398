package com.mivorio.dev661033.app964542;

final class Radio257335$16 implements TrackInfoCallback
{
  final Radio257335 owner;
  final AudioItem item;
  
  Radio257335$16(Radio257335 radio, AudioItem audioItem)
  {
    owner = radio;
    item = audioItem;
  }
  
  /**
   * Dialog 3 is removed before dialog 2 is shown. With no trackInfo, artist, album and year are
   * blanked. Title and description always come from the item, and the shoutcast field is always
   * blank.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    Radio257335.clearTrackInfoViews(owner);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio257335.refreshTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    Radio257335.prepareTrackInfoDialog(owner);
    owner.showDialog(2);
  }
}
