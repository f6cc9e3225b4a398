/*
 * Closes dialog 3, fills the radio's track-info fields from the item and any TrackInfo given,
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257266TrackInfoCallback implements TrackInfoCallback {
  final Radio257266 radio;
  final AudioItem item;

  Radio257266TrackInfoCallback(Radio257266 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);

    Radio257266.clearTrackInfoState(radio);
    radio.trackInfoTitle = item.title;
    // A null trackInfo leaves artist, album and year as empty strings rather than null.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else {
      radio.trackInfoArtist =
      radio.trackInfoAlbum =
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    Radio257266.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    // Unlike the empty-info runnable, which prepares the dialog before filling the fields, this
    // prepares it after the views are updated.
    Radio257266.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
  }
}
