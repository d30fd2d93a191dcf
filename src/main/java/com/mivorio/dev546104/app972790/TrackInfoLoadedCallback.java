/*
 * Handles a finished track info lookup for one item by clearing the task, filling the activity's
 * fields, and swapping dialog 3 for dialog 2.
 */
package com.mivorio.dev546104.app972790;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	TrackInfoLoadedCallback(Audio532112 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
    	activity.removeDialog(3);
    	activity.trackInfoTask = null;
    	activity.trackInfoTitle = item.title;
    	// A null result still opens the dialog, with artist, album and year blank.
    	if(trackInfo != null)
    	{
        	activity.trackInfoArtist = trackInfo.artist;
        	activity.trackInfoAlbum = trackInfo.album;
        	activity.trackInfoYear = trackInfo.year;
    	}
    	else
    	{
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
    	}
    	// The shoutcast text is always blanked here, so a value from an earlier stream item does
    	// not carry over.
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;
    	activity.trackInfoScrollY = 0;
    	activity.showingTrackInfo = true;
    	// Clearing the pending item marks the request as handled before the dialog opens.
    	activity.pendingTrackInfoItem = null;
    	activity.showDialog(2);
    }

    private final Audio532112 activity;
    private final AudioItem item;
}
