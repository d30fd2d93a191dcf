/*
 * Closes the owner's track info progress dialog and shows a long toast saying the track's info
 * could not be obtained.
 */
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
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio532116UnableToGetTrackInfoRunnable(Audio532116 owner)
    {
        this.owner = owner;
    }
}
