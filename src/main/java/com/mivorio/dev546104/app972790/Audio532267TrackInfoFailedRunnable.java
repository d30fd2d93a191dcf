/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, changing no
 * activity fields.
 */
package com.mivorio.dev546104.app972790;

import android.widget.Toast;

final class Audio532267TrackInfoFailedRunnable implements Runnable
{
	final Audio532267 activity;

	Audio532267TrackInfoFailedRunnable(Audio532267 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
