/*
 * Callback that copies a finished track-info lookup into the outer object's info fields. It takes
 * title and description from the item and artist, album and year from the result, zeroes the
 * scroll offset, clears the pending task and item, then closes dialog id 3 and opens dialog id 2.
 */
package com.mivorio.dev546104.app972790;

final class Audio532102TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio532102 outer;
    final AudioItem item;

    Audio532102TrackInfoLoadedCallback(final Audio532102 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.infoTitle = this.item.title;
        // A null result still overwrites all three fields with empty strings, so nothing from an
        // earlier item is left.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.infoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
