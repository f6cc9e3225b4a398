/*
 * Handles loaded track info: it closes dialog 3, fills the activity's track-info fields from the
 * TrackInfo and the item, then opens dialog 2.
 */
package com.mivorio.dev661033.app964542;

final class Radio257291$16 implements TrackInfoCallback {
    final Radio257291 activity;
    final AudioItem item;

    Radio257291$16(Radio257291 radio, AudioItem audioitem)
    {
        activity = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Radio257291.access$5200(activity);
        activity.trackInfoTitle = item.title;
        // When trackinfo is null, artist, album and year are set to empty strings instead. Title
        // and description always come from the item.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio257291.access$5000(activity);
        activity.showingTrackInfo = true;
        Radio257291.access$5400(activity);
        activity.showDialog(2);
    }
}
