/*
 * Fills Audio532108's info fields from the item alone and opens dialog 2 in place of a metadata
 * result.
 */
package com.mivorio.dev546104.app972790;

/**
 * Shows the track-info dialog using only the item's title and description. Every other field is
 * cleared.
 */
final class Audio532108ShowTrackInfoRunnable implements Runnable {
    final Audio532108 owner;
    final AudioItem item;

    Audio532108ShowTrackInfoRunnable(Audio532108 audio532108, AudioItem audioItem) {
        owner = audio532108;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first; both pending references are then cleared before any field is
        // set.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingAudioItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Every field is set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
