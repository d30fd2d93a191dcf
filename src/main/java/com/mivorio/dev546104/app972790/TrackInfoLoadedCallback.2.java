package com.mivorio.dev546104.app972790;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio532246 owner;

    final AudioItem item;

    TrackInfoLoadedCallback(final Audio532246 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Missing track info gives empty artist, album and genre rather than null. The comment is
     * always cleared. Title and description come from the item. Dialog 3 is removed before dialog
     * 2 is shown.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {

        owner.removeDialog(3);
        Audio532246.access$5300(owner);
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
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audio532246.access$5100(owner);
        owner.trackInfoShown = true;
        Audio532246.access$5500(owner);
        owner.showDialog(2);
    }
}
