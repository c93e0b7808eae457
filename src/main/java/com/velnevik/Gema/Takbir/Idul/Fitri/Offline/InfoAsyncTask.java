package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.os.AsyncTask;

/**
 * A fetch of track info off the main thread; a cancelled one reports nothing.
 */
public abstract class InfoAsyncTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
