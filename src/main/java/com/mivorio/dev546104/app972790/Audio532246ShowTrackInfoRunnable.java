package com.mivorio.dev546104.app972790;

final class Audio532246ShowTrackInfoRunnable implements Runnable {

    final Audio532246 owner;

    final AudioItem item;

    Audio532246ShowTrackInfoRunnable(final Audio532246 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows item details with no fetched metadata. Artist, album, genre and the stream
     * figures are set empty, and dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackScrollReset();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
