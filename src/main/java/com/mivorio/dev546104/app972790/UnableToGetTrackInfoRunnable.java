/*
 * Removes dialog 3 from its owner and shows a long toast saying the track information could not be
 * fetched.
 */
package com.mivorio.dev546104.app972790;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio532246 owner;

    UnableToGetTrackInfoRunnable(final Audio532246 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
