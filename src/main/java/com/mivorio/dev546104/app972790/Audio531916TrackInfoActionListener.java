package com.mivorio.dev546104.app972790;

/**
 * Forwards stream metadata for one item to the activity and records the HTML from some errors.
 */
final class Audio531916TrackInfoActionListener implements StreamMetadataTask.ActionListener {
    final Audio531916 outer;
    final AudioItem item;

    Audio531916TrackInfoActionListener(final Audio531916 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackInfo2 trackInfo2) {
        this.outer.showTrackInfo(this.item, trackInfo2);
    }
    
    @Override
    public final void onResult(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 record the returned HTML; any other code leaves lastBadHtml
        // unchanged.
        if (n == -3 || n == -1) {
            this.outer.lastBadHtml = lastBadHtml;
        }
    }
}
