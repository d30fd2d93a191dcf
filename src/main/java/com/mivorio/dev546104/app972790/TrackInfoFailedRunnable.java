/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev546104.app972790;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    TrackInfoFailedRunnable(Audio532112 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio532112 activity;
}
