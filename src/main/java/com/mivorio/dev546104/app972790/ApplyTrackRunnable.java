package com.mivorio.dev546104.app972790;

final class ApplyTrackRunnable implements Runnable {
    final Audio532249 audio;
    final AudioItem item;

    ApplyTrackRunnable(Audio532249 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio532249.access$5300(audio);
        Audio532249.access$5500(audio);
        audio.trackUrl = item.url;
        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackDescription = "";
        audio.trackType = item.type;
        Audio532249.access$5100(audio);
        audio.trackDialogRequested = true;
        audio.showDialog(2);
    }
}
