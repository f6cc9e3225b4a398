/*
 * Listens for a stream-info request made for one audio item. A result is handed to the radio's
 * showTrackInfo together with that item, and on failure the returned text is kept only for codes
 * -3 and -1.
 */
package com.mivorio.dev661033.app964542;

final class Radio257284$15
  implements StreamInfoTask.ResultListener
{
  final Radio257284 radio;
  final AudioItem item;

  Radio257284$15(Radio257284 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  // Keeps the received text for the failure codes -3 and -1.
  @Override
  public final void onFailure(String html, int code)
  {
    switch (code)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    // Overwrites any text stored earlier.
    this.radio.lastBadHtml = html;
  }

  @Override
  public final void onResult(StreamInfo info)
  {
    this.radio.showTrackInfo(this.item, info);
  }
}
