/*
 * Fills the outer object's track info fields from one audio item and a lookup result, after
 * removing dialog 3 and before showing dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257329$16
  implements TrackInfoCallback
{
  final Radio257329 outer;
  final AudioItem item;

  Radio257329$16(Radio257329 radio257329, AudioItem audioItem)
  {
    this.outer = radio257329;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    Radio257329.access$5200(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year so values from an earlier track are not left
    // behind; title and description always come from the item.
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Radio257329.access$5000(this.outer);
    this.outer.showingTrackInfo = true;
    Radio257329.access$5400(this.outer);
    this.outer.showDialog(2);
  }
}
