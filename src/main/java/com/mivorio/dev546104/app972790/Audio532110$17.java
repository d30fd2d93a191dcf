package com.mivorio.dev546104.app972790;

/** Anonymous class implementation of TrackInfoCallback. */
final class Audio532110$17 implements TrackInfoCallback {
  final Audio532110 this$0;
  final AudioItem val$item;

  Audio532110$17(Audio532110 audio532110, AudioItem audioitem)
  {
      this$0 = audio532110;
      val$item = audioitem;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this$0.removeDialog(3);
    this$0.pendingTask = null;
    this$0.trackTitle = val$item.title;
    
    if (trackInfo != null) {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackYear = trackInfo.year;
    } else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.pendingItem = null;
    this$0.showDialog(2);
  }
}
