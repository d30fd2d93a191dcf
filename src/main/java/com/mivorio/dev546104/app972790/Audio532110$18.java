package com.mivorio.dev546104.app972790;

/** Anonymous class implementation of Runnable. */
final class Audio532110$18 implements Runnable {
    final Audio532110 audio;
    final AudioItem val$item;

    Audio532110$18(Audio532110 audio, AudioItem audioitem)
    {
        this.audio = audio;
        val$item = audioitem;
    }

    @Override
    public final void run() {
      audio.removeDialog(3);
      audio.pendingTask = null;
      audio.pendingItem = null;
      audio.trackTitle = val$item.title;
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
      audio.trackShoutcast = "";
      audio.trackDescription = val$item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
    }

}
