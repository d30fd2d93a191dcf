package com.mivorio.dev546104.app972790;

final class Audio532102$18 implements Runnable {
    final Audio532102 outer;
    final AudioItem item;

    Audio532102$18(final Audio532102 audio532102, final AudioItem item) {
        super();
        this.outer = audio532102;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows the info dialog with only the item's own title and description. Every metadata
        // field is blanked so none from an earlier track remains.
        this.outer.removeDialog(3);
        Audio532102.access$5300(this.outer);
        Audio532102.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        Audio532102.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
