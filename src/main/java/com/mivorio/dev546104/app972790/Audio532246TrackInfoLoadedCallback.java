package com.mivorio.dev546104.app972790;

final class Audio532246TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio532246 owner;

    final AudioItem item;

    Audio532246TrackInfoLoadedCallback(final Audio532246 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Missing track info gives empty artist, album and genre rather than null. The stream
     * figures are always cleared. Title and description come from the item. Dialog 3 is removed
     * before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoGenre = trackInfo.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackScrollReset();
        owner.trackInfoShown = true;
        owner.gettingTrackInfo = null;
        owner.showDialog(2);
    }
}
