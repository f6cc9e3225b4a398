package com.mivorio.dev661033.app964542;

/**
 * Passes stream info to the owner. For error codes -3 and -1 it keeps the returned html in
 * lastBadHtml; other codes are ignored.
 */
final class Radio257335$15 implements StreamInfoTask.ResultListener
{
  final Radio257335 owner;
  final AudioItem item;
  
  Radio257335$15(Radio257335 radio, AudioItem audioItem)
  {
    owner = radio;
    item = audioItem;
  }
  
  @Override
  public final void onResult(StreamInfo streamInfo)
  {
    Radio257335.onStreamInfoReceived(owner, item, streamInfo);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    switch (errorCode)
    {
    case -3: 
    case -1: 
      owner.lastBadHtml = html;
      return;
    }
  }
}
