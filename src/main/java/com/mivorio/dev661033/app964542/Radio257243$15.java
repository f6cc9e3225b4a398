/*
 * Passes a metadata result for one audio item to the radio's eventTrackInfoLoaded, and on selected
 * error codes keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev661033.app964542;

final class TrackInfoLoadListener implements MetadataTask2.ResultListener {
	final Radio257243 radio;
	final AudioItem item;

	TrackInfoLoadListener(Radio257243 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


		@Override
		public void onLoaded(LoadResult loadResult) {
			radio.eventTrackInfoLoaded(item, loadResult);
		}

		/**
		 * Keeps the HTML for error codes -3 and -1.
		 */
		@Override
		public void onError(String html, int errNo) {
			if(errNo == -3 || errNo == -1) {
				radio.lastBadHtml = html;
			}
		}

}
