/*
 * Result listener bound to a Radio257253 instance and one AudioItem: it passes stream info for
 * that item to access$3100 and records the URL as lastUrl on certain errors.
 */
package com.mivorio.dev661033.app964542;

final class Radio257253$15
  implements StreamInfoTask.ResultListener
{
  final Radio257253 this$0;
  final AudioItem val$item;

  Radio257253$15(Radio257253 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onStreamInfoAvailable(StreamInfo info)
  {
    Radio257253.access$3100(this.this$0, this.val$item, info);
  }

  @Override
  public final void onStreamInfoError(String url, int code)
  {
    // Only codes -3 and -1 store the URL; any other code leaves lastUrl unchanged.
    if ((code != -3) && (code != -1))
      return;
    this.this$0.lastUrl = url;
  }
}
