package com.mivorio.dev546104.app972790;

final class Audio532108TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio532108 owner;
    final AudioItem item;

    Audio532108TrackInfoLoadedCallback(Audio532108 audio532108, AudioItem audioItem) {
        owner = audio532108;
        item = audioItem;
    }

    /**
     * A null trackInfo still opens the dialog, with artist, album and year left blank. The fields
     * are filled before showDialog so the dialog shows them.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingAudioItem = null;
        owner.showDialog(2);
    }
}
