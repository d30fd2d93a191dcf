/*
 * Opens Audio532110's dialog 2 with only the item's title and description. It blanks the artist,
 * album, year and Shoutcast text and resets trackInfoScrollY to 0.
 */
package com.mivorio.dev546104.app972790;

final class Audio532110ShowTrackInfoRunnable implements Runnable {
    final Audio532110 audio;
    final AudioItem item;

    Audio532110ShowTrackInfoRunnable(Audio532110 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
      audio.removeDialog(3);
      // Both pending references are cleared right after dialog 3 is removed.
      audio.pendingTask = null;
      audio.pendingItem = null;
      audio.trackTitle = item.title;
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
      audio.trackShoutcast = "";
      audio.trackDescription = item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
    }

}
