package com.mivorio.dev546104.app972790;

final class Audio532110TrackInfoActionListener implements StreamMetadataTask.ActionListener {
  final Audio532110 audio; final AudioItem item;

  Audio532110TrackInfoActionListener(Audio532110 audio, AudioItem audioitem)
  {
      this.audio = audio;
      item = audioitem;
  }
  
  @Override
  public final void onMetadata(final TrackInfo2 info) {
    // Full details successfully loaded
    audio.showTrackInfo(item, info);
  }
  
  /**
   * Only codes -3 and -1 store the stream's uri in lastBadHtml. Any other code leaves the previously
   * stored value in place.
   */
  @Override
  public final void onResult(final String uri, final int code) {
    // Only these error codes keep the uri
    switch (code) {
    case -3:
    case -1:
      audio.lastBadHtml = uri;
      break;
    default:
    }
  }
}
