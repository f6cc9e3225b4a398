/*
 * Forwards MetadataTask2 results for one AudioItem to Radio257259 and stores the response HTML in
 * radio.lastBadHtml when the status code is -3 or -1.
 */
package com.mivorio.dev661033.app964542;

final class Radio257259$15 implements MetadataTask2.ResultListener {
    final Radio257259 radio;
    final AudioItem item;

    Radio257259$15(Radio257259 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Radio257259.access$3100(this.radio, this.item, loadResult);
    }

    @Override
    public final void onResponse(String html, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }

}
