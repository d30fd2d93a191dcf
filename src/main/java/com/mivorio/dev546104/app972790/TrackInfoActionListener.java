/*
 * Receives StreamMetadataTask results for one item. Metadata goes to the activity's showTrackInfo
 * together with the item.
 */
package com.mivorio.dev546104.app972790;

final class TrackInfoActionListener implements StreamMetadataTask.ActionListener {

	TrackInfoActionListener(Audio532112 activity, AudioItem item)
    {
    	this.activity = activity;
    	this.item = item;
    }

	@Override
	public final void onMetadata(TrackInfo2 trackInfo2)
    {
    	activity.showTrackInfo(item, trackInfo2);
    }

	@Override
	public final void onResult(String uri, int failureType)
    {
        switch(failureType)
        {
        // Only ERROR_HTTP and ERROR_NO_STATUS keep the uri on the activity. All other types are
        // ignored.
        case StreamMetadataTask.ERROR_HTTP: 
        case StreamMetadataTask.ERROR_NO_STATUS: 
            // The activity keeps only the most recent failing uri. Each HTTP or no-status failure
            // replaces it.
            activity.lastBadHtml = uri;
            break;
        }
    }

	private final Audio532112 activity;
	private final AudioItem item;
}
