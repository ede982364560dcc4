package com.evderel.india.fullbass;

import android.os.AsyncTask;

/** A track-info lookup the activity can cancel. */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
