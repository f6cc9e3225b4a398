/*
 * Receives the outcome of a StreamInfoTask for one AudioItem and passes it back to Radio257242.
 */
package com.mivorio.dev661033.app964542;

final class Radio257242$15
  implements StreamInfoTask.ResultListener
{
  final Radio257242 radio;
  final AudioItem item;
  
  Radio257242$15(Radio257242 paramRadio257242, AudioItem paramAudioItem)
  {
    radio = paramRadio257242;
    item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the message in lastBadHtml; every other code is dropped.
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    radio.lastBadHtml = paramString;
  }
  
  @Override
  public final void onResult(StreamInfo paramStreamInfo)
  {
    // A result is passed on, together with the item, to the static showTrackInfo.
    Radio257242.showTrackInfo(radio, item, paramStreamInfo);
  }
}
