/*
 * Closes dialog 3 of an Audio532110 screen and shows a long toast saying the track info could not
 * be got.
 */
package com.mivorio.dev546104.app972790;

import android.widget.Toast;

final class Audio532110UnableToGetTrackInfoRunnable implements Runnable {
  final Audio532110 audio;

  Audio532110UnableToGetTrackInfoRunnable(Audio532110 audio)
  {
      this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
