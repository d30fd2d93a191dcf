/*
 * Closes dialog 3, clears the pending lookup references on the Audio531908 instance, fills its
 * track-info fields from the AudioItem alone with artist, album, year and shoutcast left blank,
 * then shows dialog 2.
 */
package com.mivorio.dev546104.app972790;

final class Audio531908ShowTrackInfoRunnable implements Runnable
{

	Audio531908ShowTrackInfoRunnable(Audio531908 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
        outer.removeDialog(3);
		outer.infoTask = null;
        outer.gettingTrackInfo = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackScrollReset();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio531908 outer;
	private final AudioItem item;
}
