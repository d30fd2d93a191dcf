/*
 * Copies a TrackInfo lookup result into the Audio531908 instance's track-info fields, then shows
 * dialog 2. Title and description always come from the AudioItem, and shoutcast is always blank.
 */
package com.mivorio.dev546104.app972790;

final class Audio531908TrackInfoLoadedCallback implements TrackInfoCallback
{

	Audio531908TrackInfoLoadedCallback(Audio531908 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
        outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackScrollReset();
		outer.showingTrackInfo = true;
        outer.gettingTrackInfo = null;
        outer.showDialog(2);
	}

	private final Audio531908 outer;
	private final AudioItem item;
}
