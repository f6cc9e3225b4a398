/*
 * Forwards the outcome of a metadata task for one AudioItem to a Radio257256 instance: results go
 * to applyLoadResult, and error messages are kept only for codes -3 and -1, with others dropped.
 */
package com.mivorio.dev661033.app964542;

final class Radio257256$15 implements MetadataTask2.ResultListener {
    private final Radio257256 radio;
    private final AudioItem item;

    Radio257256$15(Radio257256 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Radio257256.applyLoadResult(radio, item, result);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            radio.errorMessage = message;
        }
    }
}
