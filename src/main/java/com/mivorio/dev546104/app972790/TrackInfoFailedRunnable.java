package com.mivorio.dev546104.app972790;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    TrackInfoFailedRunnable(Audio532112 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio532112 activity;
}
