package com.mivorio.dev546104.app972790;

// Receives the stream metadata results for an audio item
final class Audio532114TrackInfoActionListener implements StreamMetadataTask.ActionListener {

	@Override
	public final void onMetadata(TrackInfo2 trackInfo) {
		// Passes along the item captured at construction, so the title goes to the item that
		// started the request.
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onResult(String uri, int errorCode) {
		// Only ERROR_HTTP and ERROR_NO_STATUS keep the uri. Other errors are ignored.
		if (errorCode == StreamMetadataTask.ERROR_HTTP || errorCode == StreamMetadataTask.ERROR_NO_STATUS) {
			activity.failedStreamUri = uri;
		}
	}

	final Audio532114 activity;
	final AudioItem item;
	
	Audio532114TrackInfoActionListener(Audio532114 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
