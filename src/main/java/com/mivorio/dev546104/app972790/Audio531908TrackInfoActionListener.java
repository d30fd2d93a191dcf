package com.mivorio.dev546104.app972790;

/**
 * Listener for one item's stream metadata request. It forwards parsed metadata to showTrackInfo.
 */
final class Audio531908TrackInfoActionListener implements StreamMetadataTask.ActionListener
{

	Audio531908TrackInfoActionListener(Audio531908 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(String uri, int code)
	{
        // Keep the stream's uri only for an HTTP error or a missing status page
        if (code == StreamMetadataTask.ERROR_HTTP || code == StreamMetadataTask.ERROR_NO_STATUS) {
            // Other codes leave lastBadHtml unchanged, so it can still hold an earlier request's
            // value.
            outer.lastBadHtml = uri;
        }
	}

	@Override
	public final void onMetadata(TrackInfo2 metadata)
	{
        outer.showTrackInfo(item, metadata);
	}

	private final Audio531908 outer;
	private final AudioItem item;
}
