package com.mivorio.dev546104.app972790;

/**
 * Listener for one item's stream metadata request. It forwards parsed metadata to showTrackInfo.
 */
final class Audio531908$16 implements StreamMetadataTask.ActionListener
{

	Audio531908$16(Audio531908 audio531908, AudioItem audioitem)
	{
		super();
		outer = audio531908;
		item = audioitem;
	}

	@Override
	public final void onResult(String rawMetadata, int code)
	{
        // Keep the stream's uri only for result codes -3 and -1
        if (code == -3 || code == -1) {
            // Other codes leave lastBadHtml unchanged, so it can still hold an earlier request's
            // value.
            outer.lastBadHtml = rawMetadata;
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
