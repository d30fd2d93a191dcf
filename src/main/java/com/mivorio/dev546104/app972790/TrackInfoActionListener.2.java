package com.mivorio.dev546104.app972790;

/**
 * Passes stream metadata callbacks for one item on to its owner.
 */
final class TrackInfoActionListener implements StreamMetadataTask.ActionListener {

    final Audio532246 owner;

    final AudioItem item;

    TrackInfoActionListener(final Audio532246 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(final TrackInfo2 trackInfo) {
        Audio532246.access$3300(this.owner, this.item, trackInfo);
    }

    /**
     * Only statuses -3 and -1 update the owner's stream artist and title. Any other status leaves
     * them unchanged.
     */
    @Override
    public final void onStatusChanged(final String artistAndTitle, final int streamMetadataStatus) {
        if ((streamMetadataStatus == -3) ||
                (streamMetadataStatus == -1)) {
            this.owner.streamArtistAndTitle = artistAndTitle;
        }
    }
}
