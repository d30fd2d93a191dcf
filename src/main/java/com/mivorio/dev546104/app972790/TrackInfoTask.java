package com.mivorio.dev546104.app972790;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (stream status, file tags), so a screen can hold and cancel
 * whichever one runs.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
