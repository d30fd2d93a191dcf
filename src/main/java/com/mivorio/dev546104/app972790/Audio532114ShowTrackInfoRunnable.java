/*
 * Runs on the activity to replace dialog 3 with dialog 2, filling the track fields from the item
 * alone: title and description are copied, while artist, album, year and shoutcast are set empty.
 */
package com.mivorio.dev546104.app972790;

// Shows the item info dialog without any downloaded track info
final class Audio532114ShowTrackInfoRunnable implements Runnable {

	@Override
	public final void run() {
		// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
		activity.removeDialog(3);
		activity.cleanupTrackInfo();
		activity.setHasTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackScrollReset();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio532114 activity;
	final AudioItem item;
	
	Audio532114ShowTrackInfoRunnable(Audio532114 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
