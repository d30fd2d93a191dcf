/*
 * Fills an Audio532110 screen's track fields from a finished tag lookup and opens its info dialog
 * 2. Before that it closes progress dialog 3 and clears the screen's pending task.
 */
package com.mivorio.dev546104.app972790;

final class Audio532110TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio532110 audio;
  final AudioItem item;

  Audio532110TrackInfoLoadedCallback(Audio532110 audio532110, AudioItem audioitem)
  {
      audio = audio532110;
      item = audioitem;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.pendingTask = null;
    audio.trackTitle = item.title;
    
    // A null result still opens the dialog. Artist, album and year become empty so values from an
    // earlier item do not stay.
    if (trackInfo != null) {
      audio.trackArtist = trackInfo.artist;
      audio.trackAlbum = trackInfo.album;
      audio.trackYear = trackInfo.year;
    } else {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingItem = null;
    // Every field is set before this call, so the dialog shows this item's values.
    audio.showDialog(2);
  }
}
