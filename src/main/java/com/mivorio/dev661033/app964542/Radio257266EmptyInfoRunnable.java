/*
 * Closes dialog 3 and opens dialog 2 with track info taken only from the item's title and
 * description, leaving artist, album, year and shoutcast fields blank.
 */
package com.mivorio.dev661033.app964542;

final class Radio257266EmptyInfoRunnable implements Runnable {
  final Radio257266 radio;
  final AudioItem item;

  Radio257266EmptyInfoRunnable(Radio257266 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override public final void run() {
    radio.removeDialog(3);

    Radio257266.clearTrackInfoState(radio);
    Radio257266.prepareTrackInfoDialog(radio);
    radio.trackInfoTitle = item.title;
    // The chained assignment sets all four fields to the same empty string.
    radio.trackInfoArtist =
    radio.trackInfoAlbum =
    radio.trackInfoYear =
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    Radio257266.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
