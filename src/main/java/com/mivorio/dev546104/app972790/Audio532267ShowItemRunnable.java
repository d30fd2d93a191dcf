/*
 * Shows an item's own title and description in dialog 2 without a metadata lookup: it removes
 * dialog 3, stops any lookup, blanks artist, album, genre and the stream field, and resets track
 * scrolling first.
 */
package com.mivorio.dev546104.app972790;

final class Audio532267ShowItemRunnable
  implements Runnable
{
  final Audio532267 activity;
  final AudioItem item;

  Audio532267ShowItemRunnable(Audio532267 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.stopTrackInfoLookup();
    activity.clearGettingTrackInfo();
    activity.infoTitle = this.item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoShoutcast = "";
    activity.infoDescription = this.item.description;
    activity.trackScrollReset();
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
