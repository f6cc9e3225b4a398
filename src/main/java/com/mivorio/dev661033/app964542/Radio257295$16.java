/*
 * When the lookup for the captured AudioItem returns, fills the track info fields and shows dialog
 * 2 after removing dialog 3.
 */
package com.mivorio.dev661033.app964542;

final class Radio257295$16
	implements TrackInfoCallback
{

  final Radio257295 this$0;
  final AudioItem val$item;

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackInfoTitle = val$item.title;
    // A null result still shows the dialog: artist, album and year are blanked, while title and
    // description come from the item.
    if(trackinfo != null)
    {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    } else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.refreshTrackInfo();
    this$0.showingTrackInfo = true;
    // Here the dialog is prepared after the fields are set.
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }

  Radio257295$16(Radio257295 radio257295, AudioItem audioitem)
  {
    this$0 = radio257295;
    val$item = audioitem;
  }
}
