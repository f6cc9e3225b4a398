package com.mivorio.dev661033.app964542;

/**
 * Receives the metadata results for an audio item.
 */
final class Radio257281MetadataListener
implements MetadataTask2.ResultListener {

	Radio257281MetadataListener(
		Radio257281 radio,
		AudioItem item
		) {
		this.radio = radio; 
		this.item = item; 
	}
	@Override
	public final void onResult(LoadResult result) {
		radio.parseResultsFromDoInBackground(item, result);
	}
	/**
	 * Error text from any other status is dropped.
	 */
	@Override
	public final void onError(String errorHtml, int status) { 
		// only these two status codes keep the error text
		switch(status) { 
			// Falls through on purpose so both codes store the text.
			case -3: 
			case -1: 
				radio.lastErrorHtml = errorHtml; 
		}
	}
	final AudioItem item; 
	final Radio257281 radio;
}
