package com.mivorio.dev546104.app972790;

final class MetadataCallback implements TrackInfoCallback {
    final Audio532249 audio;
    final AudioItem item;

    MetadataCallback(Audio532249 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * A null info gives blank title, artist and album. The stream figures are always cleared.
     * trackDialogRequested is set before gettingTrackInfo is cleared and showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackUrl = item.uri;
        if (info != null) {
            audio.trackTitle = info.title;
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
        } else {
            audio.trackTitle = "";
            audio.trackArtist = "";
            audio.trackAlbum = "";
        }
        audio.trackShoutcast = "";
        audio.trackType = item.trackType;
        audio.trackScrollReset();
        audio.trackDialogRequested = true;
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
    }
}
