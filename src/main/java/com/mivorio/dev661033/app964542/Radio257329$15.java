/*
 * Stream info callback for one audio item: success passes the item and result to access$3100 on
 * the outer object, and only error codes -3 and -1 store the html in lastBadHtml.
 */
package com.mivorio.dev661033.app964542;

final class Radio257329$15
  implements StreamInfoTask.ResultListener
{
  final Radio257329 outer;
  final AudioItem item;

  Radio257329$15(Radio257329 radio257329, AudioItem audioItem)
  {
    this.outer = radio257329;
    this.item = audioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.outer.access$3100(this.outer, this.item, streamInfo);
  }

  @Override
  public final void onError(String html, int result)
  {
    switch (result)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.outer.lastBadHtml = html;
  }
}
