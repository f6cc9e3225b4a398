/*
 * A fallback that shows the same dialog 2 as Radio257291$16, using only the item's title and
 * description and leaving the other fields empty.
 */
package com.mivorio.dev661033.app964542;

final class Radio257291$17
    implements Runnable
{

    final Radio257291 activity;
    final AudioItem item;

    Radio257291$17(Radio257291 radio, AudioItem audioitem)
    {
        activity = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Radio257291.access$5200(activity);
        // Unlike Radio257291$16, access$5400 runs here before the fields are filled rather than
        // after.
        Radio257291.access$5400(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio257291.access$5000(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
