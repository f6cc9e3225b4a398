/*
 * Receives the metadata task's outcome for one captured AudioItem. A result goes to showTrackInfo;
 * error codes -3 and -1 keep the message in badPageHtml, and other codes are ignored.
 */
package com.mivorio.dev661033.app964542;

//------ TrackInfo stuff
final class Radio257295$15
	implements MetadataTask2.ResultListener
{

  final Radio257295 this$0;
  final AudioItem val$item;

  @Override
  public final void onError(String s, int i)
  {
    if(i == -3 || i == -1)
      this$0.badPageHtml = s;
  }

  @Override
  public final void onResult(LoadResult loadresult)
  {
    this$0.showTrackInfo(val$item, loadresult);
  }

  Radio257295$15(Radio257295 radio257295, AudioItem audioitem)
  {
    this$0 = radio257295;
    val$item = audioitem;
  }
}
