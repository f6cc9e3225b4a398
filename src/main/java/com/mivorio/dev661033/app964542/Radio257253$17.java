/*
 * Runnable that fills the track-info fields from the AudioItem alone: only its title and
 * description, with artist, album, year and shoutcast blank. It then shows dialog 2 after removing
 * dialog 3, and calls access$5400 before filling the fields, not after as the callback does.
 */
package com.mivorio.dev661033.app964542;

final class Radio257253$17
  implements Runnable
{
  final Radio257253 this$0;
  final AudioItem val$item;

  Radio257253$17(Radio257253 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio257253.access$5200(this.this$0);
    Radio257253.access$5400(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio257253.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
