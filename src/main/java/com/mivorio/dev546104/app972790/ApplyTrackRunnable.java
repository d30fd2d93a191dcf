/*
 * Puts the chosen item's uri and track type on the Audio532249 screen with blank title, artist,
 * album and stream text, drops any pending info lookup, then removes dialog 3 and shows dialog 2.
 */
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
        audio.infoTask = null;
        audio.gettingTrackInfo = null;
        audio.trackUrl = item.uri;
        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackShoutcast = "";
        audio.trackType = item.trackType;
        audio.trackScrollReset();
        audio.trackDialogRequested = true;
        audio.showDialog(2);
    }
}
