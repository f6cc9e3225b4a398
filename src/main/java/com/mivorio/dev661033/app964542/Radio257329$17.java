/*
 * Shows track info holding only the item's title and description, with artist, album, year and
 * shoutcast blanked, removing dialog 3 first and showing dialog 2 last.
 */
package com.mivorio.dev661033.app964542;

final class Radio257329$17
  implements Runnable
{
  final Radio257329 outer;
  final AudioItem item;

  Radio257329$17(Radio257329 radio257329, AudioItem audioItem)
  {
    this.outer = radio257329;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Radio257329.access$5200(this.outer);
    Radio257329.access$5400(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Radio257329.access$5000(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
