/*
 * Result listener tied to a Radio257333 and an AudioItem. Status codes -3 and -1 store the given
 * html in radio.lastBadHtml, and each result is passed with the item to access$3100.
 */
package com.mivorio.dev661033.app964542;

final class Radio257333$15 implements MetadataTask2.ResultListener {
	Radio257333$15(Radio257333 rd, AudioItem ai) {
		radio = rd;
		item = ai;
	}

	@Override
	public void onStatus(String html, int message) {
		switch (message) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	} // method onStatus

	@Override
	public void onResult(LoadResult result) {
		Radio257333.access$3100(radio, item, result);
	}

	final Radio257333 radio;
	final AudioItem item;
}
