package com.mivorio.dev546104.app972790;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio532246 owner;

    final AudioItem item;

    ShowTrackInfoRunnable(final Audio532246 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows item details with no fetched metadata. Artist, album, genre and comment are set empty,
     * and dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio532246.access$5300(owner);
        Audio532246.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audio532246.access$5100(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
