/*
 * Sends a StreamInfoTask result to the radio for the item captured at construction. On either
 * status-page error it stores the returned page in the radio's lastBadHtml, and it ignores every
 * other error code.
 */
package com.mivorio.dev661033.app964542;

/**
 * Bound to one radio and one item, so the result is applied to the item that started the request.
 */
final class StreamResultListener implements StreamInfoTask.ResultListener {
   final Radio257283 radio;
   final AudioItem item;


   StreamResultListener(Radio257283 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(StreamInfo streamInfo) {
      this.radio.showTrackInfo(this.item, streamInfo);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // only these two error codes keep the returned page
      if(errorCode == StreamInfoTask.BAD_STATUS_PAGE || errorCode == StreamInfoTask.NO_STATUS_PAGE) {
         // Only the most recent matching page is kept.
         this.radio.lastBadHtml = html;
      }

   }
}
