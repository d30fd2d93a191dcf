/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be obtained,
 * with the owner as the toast's context.
 */
package com.mivorio.dev546104.app972790;

import android.widget.Toast;

final class Audio532108UnableToGetTrackInfoRunnable implements Runnable {
    final Audio532108 owner;

    Audio532108UnableToGetTrackInfoRunnable(Audio532108 audio532108) {
        owner = audio532108;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
