package com.mivorio.dev546104.app972790;

/**
 * Passes stream metadata callbacks for one item on to its owner.
 */
final class Audio532246TrackInfoActionListener implements StreamMetadataTask.ActionListener {

    final Audio532246 owner;

    final AudioItem item;

    Audio532246TrackInfoActionListener(final Audio532246 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackInfo2 trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    /**
     * Only ERROR_HTTP and ERROR_NO_STATUS record the uri with the owner. Any other code leaves it
     * unchanged.
     */
    @Override
    public final void onResult(final String uri, final int code) {
        if ((code == StreamMetadataTask.ERROR_HTTP) ||
                (code == StreamMetadataTask.ERROR_NO_STATUS)) {
            this.owner.failedStreamUri = uri;
        }
    }
}
