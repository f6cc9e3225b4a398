/*
 * Stream-info listener for one AudioItem: on success it passes the item and the result to
 * Radio257248.showTrackInfo. On failure it stores the response text in radio.lastBadHtml for
 * return codes -3 and -1, and ignores other codes.
 */
package com.mivorio.dev661033.app964542;

final class TrackStreamListener implements StreamInfoTask.ResultListener {

     private final Radio257248 radio;
     private final AudioItem item;

     TrackStreamListener(Radio257248 radio, AudioItem item) {
          this.radio = radio;
          this.item = item;
     }

     @Override
     public final void onStreamInfo(StreamInfo streamInfo) {
          Radio257248.showTrackInfo(radio, item, streamInfo);
     }

     @Override
     public final void onStreamInfoFailed(String html, final int returnCode) {
         // keep the response text only for these return codes
         final boolean badReturnCode =
                 (returnCode == -3
                 || returnCode == -1);
         if(badReturnCode) radio.lastBadHtml = html;
     }
}
