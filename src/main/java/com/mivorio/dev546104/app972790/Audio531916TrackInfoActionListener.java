package com.mivorio.dev546104.app972790;

/**
 * Forwards stream metadata for one item to the activity and records the uri after some errors.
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
    public final void onResult(final String uri, final int code) {
        // Only ERROR_HTTP and ERROR_NO_STATUS record the uri; any other code leaves failedStreamUri
        // unchanged.
        if (code == StreamMetadataTask.ERROR_HTTP || code == StreamMetadataTask.ERROR_NO_STATUS) {
            this.outer.failedStreamUri = uri;
        }
    }
}
