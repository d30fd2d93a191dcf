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
	public final void onResult(String badHtml, int failureType)
    {
        switch(failureType)
        {
        // Only failure types -3 and -1 keep the returned HTML on the activity. All other types are
        // ignored.
        case -3: 
        case -1: 
            activity.lastBadHtml = badHtml;
            break;
        }
    }

	private final Audio532112 activity;
	private final AudioItem item;
}
