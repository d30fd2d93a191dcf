/*
 * Runnable that fills the outer object's track-info fields from the item alone, blanking artist,
 * album, year and shoutcast, then resets scrolling and swaps dialog id 3 for dialog id 2.
 */
package com.mivorio.dev546104.app972790;

final class Audio531916ShowTrackInfoRunnable implements Runnable {
    final Audio531916 outer;
    final AudioItem item;

    Audio531916ShowTrackInfoRunnable(final Audio531916 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Both pending-lookup fields are cleared before the dialog shows, so no lookup is left
        // recorded for this item.
        this.outer.infoTask = null;
        this.outer.gettingTrackInfo = null;
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.trackScrollReset();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
