package com.mivorio.dev546104.app972790;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Audio532114UnableToGetTrackInfoRunnable implements Runnable {

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio532114 activity;
	
	Audio532114UnableToGetTrackInfoRunnable(Audio532114 activity) {
		this.activity = activity;
	}
}
