/*
 * Fills the activity's track fields from a received TrackInfo and the item, then replaces dialog 3
 * with dialog 2.
 */
package com.mivorio.dev546104.app972790;

// Shows the item info dialog once the track info has been received
final class Audio532114TrackInfoLoadedCallback implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.cleanupTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog: artist, album and year fall back to empty
		// strings, while title and description come from the item.
		if (null != trackInfo) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is cleared on both paths, whatever trackInfo holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackScrollReset();
		activity.showingTrackInfo = true;
		activity.setHasTrackInfo();
		activity.showDialog(2);
	}

	final Audio532114 activity;
	final AudioItem item;
	
	Audio532114TrackInfoLoadedCallback(Audio532114 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
