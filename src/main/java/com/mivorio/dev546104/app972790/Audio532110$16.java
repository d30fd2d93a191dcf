package com.mivorio.dev546104.app972790;

/** Anonymous class implementation of ActionListener. */
final class Audio532110$16 implements StreamMetadataTask.ActionListener {
  final Audio532110 audio; final AudioItem val$item;

  Audio532110$16(Audio532110 audio, AudioItem audioitem)
  {
      this.audio = audio;
      val$item = audioitem;
  }
  
  @Override
  public final void onMetadata(final TrackInfo2 info) {
    // Full details successfully loaded
    audio.showTrackInfo(val$item, info);
  }
  
  /**
   * Only codes -3 and -1 store the HTML in lastBadHtml. Any other code leaves the previously
   * stored value in place.
   */
  @Override
  public final void onResult(final String originalHtml, final int what) {
    // Only these error codes keep the HTML
    switch (what) {
    case -3:
    case -1:
      audio.lastBadHtml = originalHtml;
      break;
    default:
    }
  }
}
