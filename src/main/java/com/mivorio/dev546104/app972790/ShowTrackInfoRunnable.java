/*
 * Closes dialog 3 and opens dialog 2 with track info made from the item's own title and
 * description. It clears the pending task and item first.
 */
package com.mivorio.dev546104.app972790;

final class ShowTrackInfoRunnable implements Runnable {

	ShowTrackInfoRunnable(Audio532112 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that values from an earlier track do
        // not show for this item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final Audio532112 activity;
    private final AudioItem item;
}
