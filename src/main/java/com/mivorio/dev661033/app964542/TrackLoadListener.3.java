package com.mivorio.dev661033.app964542;

/** <p>
 * Listener for the stream info requested for a track
 * </p>
 */
final class TrackLoadListener implements StreamInfoRequest.ResultListener {

    /** Access to the main activity in order to handle the result */
    final Radio257320 radio;
    /**
     * Passed back to handleStreamInfo together with the received stream info.
     */
    final AudioItem item;

    /**
     * Constructor
     * @param radio the main activity in order to handle the result
     * @param item the item the stream info was requested for
     */
    TrackLoadListener(Radio257320 radio, AudioItem item) {
        this.item = item;
        this.radio = radio;
    }

    /**
     * <p>
     * Handles stream information after it was received.
     * </p>
     *
     * @param streamInfo the stream info received
     */
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.handleStreamInfo(item, streamInfo);
    }

    /**
     * <p>
     * Handles an error; the text is kept only for the error codes -3 and -1.
     * </p>
     *
     * @param result the text passed with the error
     * @param errCode the error code
     */
    @Override
    public final void onError(String result, int errCode) {
        // For any other code the text is dropped and lastTrackHtml keeps its previous value.
        switch (errCode) {
            case -3:
            case -1:
                radio.lastTrackHtml = result;
                break;
            default:
                break;
        }
    }
}
