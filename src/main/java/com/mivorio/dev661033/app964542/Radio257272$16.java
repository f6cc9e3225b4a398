package com.mivorio.dev661033.app964542;

final class Radio257272$16 implements TrackInfoCallback {
    final Radio257272 owner;
    final AudioItem item;
    
    Radio257272$16(Radio257272 radio257272, AudioItem audioItem) {
        super();
        this.owner = radio257272;
        this.item = audioItem;
    }
    
    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // Removes dialog 3 before the track info is shown in dialog 2.
        this.owner.removeDialog(3);
        Radio257272.access$5200(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio257272.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        Radio257272.access$5400(this.owner);
        this.owner.showDialog(2);
    }
}
