/*
 * Result listener bound to one Radio257265 and one AudioItem. It passes the stream info to an
 * accessor on Radio257265 and records the URL on some failures.
 */
package com.mivorio.dev661033.app964542;

final class Radio257265$15 implements StreamInfoTask.ResultListener {
   final Radio257265 radio;
   final AudioItem item;

   Radio257265$15(Radio257265 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(StreamInfo streamInfo) {
      Radio257265.access$3100(this.radio, this.item, streamInfo);
   }

   @Override
   public final void onFailure(String url, int code) {
      // Only codes -3 and -1 store the URL in lastFailedUrl. Other failure codes are ignored.
      if(code == -3 || code == -1) {
         this.radio.lastFailedUrl = url;
      }

   }
}
