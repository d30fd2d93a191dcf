/*
 * Posted by Audio531916 when dialog 3 has no pending item; it removes that progress dialog and
 * shows a long failure toast.
 */
package com.mivorio.dev546104.app972790;

import android.widget.Toast;

final class Audio531916UnableToGetTrackInfoRunnable implements Runnable {
    final Audio531916 outer;

    Audio531916UnableToGetTrackInfoRunnable(final Audio531916 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
