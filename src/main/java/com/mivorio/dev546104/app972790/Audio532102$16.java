package com.mivorio.dev546104.app972790;

/**
 * Forwards stream metadata for one item to the activity and records the stream's uri on some errors.
 */
final class Audio532102$16 implements StreamMetadataTask.ActionListener {
    final Audio532102 outer;
    final AudioItem item;

    Audio532102$16(final Audio532102 audio532102, final AudioItem item) {
        super();
        this.outer = audio532102;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackInfo2 trackInfo2) {
        this.outer.showTrackInfo(this.item, trackInfo2);
    }
    
    @Override
    public final void onResult(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 record the stream's uri; any other code leaves lastBadHtml
        // unchanged.
        if (n == -3 || n == -1) {
            this.outer.lastBadHtml = lastBadHtml;
        }
    }
}
