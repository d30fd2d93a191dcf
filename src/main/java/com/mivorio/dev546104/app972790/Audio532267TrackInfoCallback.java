package com.mivorio.dev546104.app972790;

final class Audio532267TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio532267 activity;
  final AudioItem item;

  Audio532267TrackInfoCallback(Audio532267 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fills the activity's info fields from the lookup. A null trackInfo blanks artist, album and
   * genre, and the stream figures are always blank.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.stopTrackInfoLookup();
    activity.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoGenre = trackInfo.genre;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoShoutcast = "";
    activity.infoDescription = this.item.description;
    activity.trackScrollReset();
    // Set before gettingTrackInfo is cleared and dialog 2 is shown.
    activity.trackInfoReady = true;
    activity.clearGettingTrackInfo();
    activity.showDialog(2);
  }
}
