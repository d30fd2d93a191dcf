package com.mivorio.dev546104.app972790;

/**
 * Forwards stream metadata for one item to the activity and records the stream's uri on some errors.
 */
final class Audio532102TrackInfoActionListener implements StreamMetadataTask.ActionListener {
    final Audio532102 outer;
    final AudioItem item;

    Audio532102TrackInfoActionListener(final Audio532102 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackInfo2 trackInfo2) {
        this.outer.showTrackInfo(this.item, trackInfo2);
    }
    
    @Override
    public final void onResult(final String uri, final int code) {
        // Only an HTTP error or a missing status page records the stream's uri; any other code
        // leaves lastBadHtml unchanged.
        if (code == StreamMetadataTask.ERROR_HTTP || code == StreamMetadataTask.ERROR_NO_STATUS) {
            this.outer.lastBadHtml = uri;
        }
    }
}
