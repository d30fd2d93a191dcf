/*
 * Removes dialog 3 from the Audio532249 context and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev546104.app972790;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio532249 audio;
	TrackInfoErrorRunnable(Audio532249 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
