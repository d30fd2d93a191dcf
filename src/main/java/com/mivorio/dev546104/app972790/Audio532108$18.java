package com.mivorio.dev546104.app972790;

/**
 * Shows the track-info dialog using only the item's title and description. Every other field is
 * cleared, and the dialog is prepared before the fields are set.
 */
final class Audio532108$18 implements Runnable {
    final Audio532108 owner;
    final AudioItem item;

    Audio532108$18(Audio532108 audio532108, AudioItem audioItem) {
        owner = audio532108;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideBufferingIndicator();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
