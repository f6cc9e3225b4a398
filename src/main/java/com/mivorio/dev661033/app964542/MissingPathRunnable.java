/*
 * Runnable that replaces a Radio257262 activity's pending track-info lookup with the given item's
 * own title and description, then opens dialog 2 to show them.
 */
package com.mivorio.dev661033.app964542;

final class MissingPathRunnable implements Runnable
{
    final Radio257262 radio;
    final AudioItem item;

    MissingPathRunnable(final Radio257262 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description, with artist, album, year and shoutcast
        // blanked. Here the pending item is cleared before the fields are filled.
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.gettingTrackInfo = null;
        this.radio.trackInfoTitle = this.item.title;
        // Blank strings, not null, fill the fields the item does not supply.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The info view starts at the top for this new item.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
