/*
 * Callback that copies a finished track-info lookup into the outer object's info fields. It takes
 * the title and description from the item and artist, album and year from the result, then closes
 * dialog id 3 and shows dialog id 2.
 */
package com.mivorio.dev546104.app972790;

final class Audio531916TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio531916 outer;
    final AudioItem item;

    Audio531916TrackInfoLoadedCallback(final Audio531916 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.infoTitle = this.item.title;
        // A null result still overwrites all three fields with empty strings, so no values from an
        // earlier item survive.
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
        this.outer.trackScrollReset();
        this.outer.showingTrackInfo = true;
        this.outer.gettingTrackInfo = null;
        this.outer.showDialog(2);
    }
}
