/*
 * Track-info callback for one AudioItem: it removes dialog 3, fills the outer activity's trackInfo
 * fields, sets showingTrackInfo and shows dialog 2. Title and description always come from the
 * item.
 */
package com.mivorio.dev661033.app964542;

final class Radio257253$16
  implements TrackInfoCallback
{
  final Radio257253 this$0;
  final AudioItem val$item;

  Radio257253$16(Radio257253 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    Radio257253.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // With null info, artist, album and year are set to empty strings, so no values from an
    // earlier track remain; trackInfoShoutcast is always cleared.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio257253.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio257253.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
