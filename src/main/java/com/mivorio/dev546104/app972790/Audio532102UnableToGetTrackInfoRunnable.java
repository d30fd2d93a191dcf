/*
 * Removes Audio532102's dialog 3 and then shows a long toast with the unable_to_get_track_info
 * string; no other field of the activity changes.
 */
package com.mivorio.dev546104.app972790;

import android.widget.Toast;

final class Audio532102UnableToGetTrackInfoRunnable implements Runnable {
    final Audio532102 outer;

    Audio532102UnableToGetTrackInfoRunnable(final Audio532102 outer) {
        super();
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
