package com.mivorio.dev661033.app964542;

// Callback receiving the stream info of an audio item
final class Radio257246$15 implements StreamInfoTask.ResultListener {
    
    final Radio257246 radio;
    final AudioItem item;
    
    Radio257246$15(Radio257246 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
     }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Passes the item this listener was built for together with the result.
        Radio257246.access$3100(radio, item, streamInfo);
    }
    
    @Override
    public final void onError(String html, int resultCode) {
        // only result codes -3 and -1 keep the returned text
        switch (resultCode) {
        case -3:
        case -1:
            // Any other code leaves lastBadHtml unchanged.
            radio.lastBadHtml = html;
            break;
        default:
        }
    }
}
