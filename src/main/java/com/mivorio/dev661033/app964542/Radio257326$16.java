/*
 * Fills the owner's track info fields for one audio item from a lookup result, then shows dialog 2
 * after removing dialog 3. When the result is null, the item's title is kept and the other track
 * fields are blanked.
 */
package com.mivorio.dev661033.app964542;

final class Radio257326$16 implements TrackInfoCallback {
    Radio257326$16(Radio257326 radio257326, AudioItem audioItem) {
        this.owner = radio257326;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        if (trackInfo != null) {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        // The shoutcast field is blank in both cases, and the description always comes from the
        // item, not from the lookup.
        owner.trackInfoShoutcast = "";    
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag and the field values are set before prepareTrackInfoDialog and showDialog run.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    private final Radio257326 owner;
    private final AudioItem item;
}
