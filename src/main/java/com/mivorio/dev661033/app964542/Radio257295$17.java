/*
 * Shows the track info dialog for the captured AudioItem with only its title and description,
 * leaving artist, album, year and Shoutcast empty.
 */
package com.mivorio.dev661033.app964542;

final class Radio257295$17
	implements Runnable
{

  final Radio257295 this$0;
  final AudioItem val$item;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    // prepareTrackInfoDialog runs before the fields are filled, and refreshTrackInfo runs after
    // them, before showDialog(2).
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.refreshTrackInfo();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  Radio257295$17(Radio257295 radio257295, AudioItem audioitem)
  {
    this$0 = radio257295;
    val$item = audioitem;
  }
}
