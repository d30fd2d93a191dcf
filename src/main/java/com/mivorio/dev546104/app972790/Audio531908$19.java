package com.mivorio.dev546104.app972790;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be obtained.
 */
final class Audio531908$19 implements Runnable
{

	Audio531908$19(Audio531908 audio531908)
	{
		super();
		outer = audio531908;
	}

	@Override
	public final void run()
	{
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	private final Audio531908 outer;
}
