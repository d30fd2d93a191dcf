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
     * Only statuses -3 and -1 update the owner's stream artist and title. Any other status leaves
     * them unchanged.
     */
    @Override
    public final void onResult(final String artistAndTitle, final int streamMetadataStatus) {
        if ((streamMetadataStatus == -3) ||
                (streamMetadataStatus == -1)) {
            this.owner.streamArtistAndTitle = artistAndTitle;
        }
    }
}
