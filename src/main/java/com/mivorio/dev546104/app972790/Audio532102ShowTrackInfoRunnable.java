/*
 * Runnable that fills the outer object's info fields from the item alone, blanking artist, album,
 * year and shoutcast, zeroing the scroll offset, clearing the pending task and item, and swapping
 * dialog id 3 for dialog id 2.
 */
package com.mivorio.dev546104.app972790;

final class Audio532102ShowTrackInfoRunnable implements Runnable {
    final Audio532102 outer;
    final AudioItem item;

    Audio532102ShowTrackInfoRunnable(final Audio532102 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        // Both the pending task and item are cleared, so no lookup is left recorded once the
        // dialog opens.
        this.outer.pendingItem = null;
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.infoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
