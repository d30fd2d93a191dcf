package com.mivorio.dev546104.app972790;

import android.widget.Toast;

final class Audio532116UnableToGetTrackInfoRunnable
    implements Runnable
{
    final Audio532116 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio532116UnableToGetTrackInfoRunnable(Audio532116 owner)
    {
        this.owner = owner;
    }
}
