package com.mivorio.dev546104.app972790;

/**
 * Passes stream metadata for one item to the activity, along with the stream's uri after only
 * some of the failures.
 */
final class Audio532267ItemActionListener implements StreamMetadataTask.ActionListener
{
	final Audio532267 activity;
	final AudioItem item;

	Audio532267ItemActionListener(Audio532267 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo2 trackInfo2)
	{
        activity.handleStreamMetadata(item, trackInfo2);
	}

	@Override
	public final void onResult(String uri, int code)
	{
		// only ERROR_HTTP and ERROR_NO_STATUS keep their uri
		switch (code)
		{
			case StreamMetadataTask.ERROR_HTTP:
			case StreamMetadataTask.ERROR_NO_STATUS:
				activity.failedStreamUri = uri;
				break;

			default:
				break;
		}
	}
}
