/*
 * Page-load listener bound to one radio and one audio item: a successful load is handed to the
 * radio together with that item, while a failure can only record HTML.
 */
package com.mivorio.dev661033.app964542;

final class Radio257297$15 implements PageLoader.Listener {
    final Radio257297 radio;
    final AudioItem item;

	Radio257297$15(Radio257297 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onLoaded(LoadResult loadResult) {
        Radio257297.access$3100(radio, item, loadResult);
    }

	@Override
	public final void onFailed(String html, int type) {
        // Only types -3 and -1 store the HTML in radio.lastBadHtml; any other type is ignored and
        // leaves the earlier value in place.
        switch (type) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
