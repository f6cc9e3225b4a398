/*
 * Passes a metadata task's load result, together with the audio item captured at construction,
 * back to Radio257254 through an access method, and stores selected messages on that instance.
 */
package com.mivorio.dev661033.app964542;

final class Radio257254$15 implements MetadataTask2.ResultListener
{
  final Radio257254 radio;
  final AudioItem item;
  
  Radio257254$15(Radio257254 param, AudioItem paramAudioItem)
  {
    radio = param;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    Radio257254.access$3100(radio, item, paramLoadResult);
  }
  
  @Override
  public final void onMessage(String paramString, int paramInt)
  {
    // only the message for result codes -3 and -1 is kept
    if (paramInt != -3 && paramInt != -1)
    {
      return;
    }
    radio.metadataMessage = paramString;
  }
}
