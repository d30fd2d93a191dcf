/*
 * Forwards a live stream's metadata lookup for one item to the owning screen: fetched metadata
 * goes to the owner's showTrackInfo with the item, and two failure codes store the stream's uri on
 * the owner.
 */
package com.mivorio.dev546104.app972790;

final class Audio532116TrackInfoActionListener
    implements StreamMetadataTask.ActionListener
{
    final Audio532116 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackInfo2 metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onResult(String uri, int code)
    {
        // Only ERROR_HTTP and ERROR_NO_STATUS keep the uri in failedStreamUri. Every other code is
        // ignored.
        switch (code)
        {
        case StreamMetadataTask.ERROR_TIMEOUT: 
        case StreamMetadataTask.ERROR_NETWORK: 
        default:
            return;

        // Both codes fall through to one assignment into a single field, so a later failure
        // overwrites the uri and only the latest is kept.
        case StreamMetadataTask.ERROR_HTTP: 
        case StreamMetadataTask.ERROR_NO_STATUS: 
            owner.failedStreamUri = uri;
            break;
        }
    }

    Audio532116TrackInfoActionListener(Audio532116 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
