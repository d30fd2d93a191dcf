/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * Audio531908 instance as context.
 */
package com.mivorio.dev546104.app972790;

import android.widget.Toast;

final class Audio531908UnableToGetTrackInfoRunnable implements Runnable
{

	Audio531908UnableToGetTrackInfoRunnable(Audio531908 outer)
	{
		super();
		this.outer = outer;
	}

	@Override
	public final void run()
	{
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio531908 outer;
}
