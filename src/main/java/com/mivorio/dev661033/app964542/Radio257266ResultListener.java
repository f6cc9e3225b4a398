/*
 * Passes a MetadataTask2 result with its item to radio.showTrackInfo. On error codes -3 or -1 it
 * keeps the returned HTML in radio.lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev661033.app964542;

final class Radio257266ResultListener implements MetadataTask2.ResultListener {
  final Radio257266 radio;
  final AudioItem item;

  Radio257266ResultListener(Radio257266 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override public final void onResult(LoadResult result) {
    radio.showTrackInfo(item, result);
  }

  @Override public final void onError(String html, int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
      radio.lastBadHtml = html;
    }
  }
}
