/*
 * Passes MetadataTask2 results for one AudioItem back to its Radio257261 owner, and keeps a status
 * change's html as owner.lastBadHtml for codes -3 and -1 only.
 */
package com.mivorio.dev661033.app964542;

final class Radio257261$15 implements MetadataTask2.ResultListener {
	
	final Radio257261 owner;
	final AudioItem item;
	
	Radio257261$15(Radio257261 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(LoadResult result) {
		Radio257261.access$3100(owner, item, result);
	}	
	
	@Override
	public final void onStatusChanged(String html, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = html;
		}
	}	
}
