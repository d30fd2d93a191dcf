package com.mivorio.dev546104.app972790;

final class MetadataCallback implements TrackInfoCallback {
    final Audio532249 audio;
    final AudioItem item;

    MetadataCallback(Audio532249 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * A null info gives blank title, artist and album. The description is always cleared.
     * trackDialogRequested is set before access$5500 and showDialog(2).
     */
    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        audio.removeDialog(3);
        Audio532249.access$5300(audio);
        audio.trackUrl = item.url;
        if (info != null) {
            audio.trackTitle = info.title;
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
        } else {
            audio.trackTitle = "";
            audio.trackArtist = "";
            audio.trackAlbum = "";
        }
        audio.trackDescription = "";
        audio.trackType = item.type;
        Audio532249.access$5100(audio);
        audio.trackDialogRequested = true;
        Audio532249.access$5500(audio);
        audio.showDialog(2);
    }
}
