/*
 * Takes the track info fetched for one Radio257234 item and fills the activity's track-info fields
 * from it and from the item. It then swaps dialog 3 for dialog 2. Clearing infoTask and
 * trackInfoItem records that no fetch is pending any more.
 */
package com.mivorio.dev661033.app964542;

final class Radio257234TrackInfoCallback implements TrackInfoCallback {
    final Radio257234 radio;
    final AudioItem item;

    Radio257234TrackInfoCallback(Radio257234 radio, AudioItem item) {


        this.radio = radio;
        this.item = item;


    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {


        // Dialog 3 is removed before dialog 2 is shown. The shown fields must be filled in before
        // showDialog runs.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // trackInfo is null when the fetch failed; RemoteMetadataTask, for one, delivers null when
        // the retriever could not read the file.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for items handled by this callback.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Each new track opens the dialog scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);


    }
}
