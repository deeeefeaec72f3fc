package com.welsavel.sdk.concurrent;

import android.os.AsyncTask;

/**
 * Base of the SDK's AsyncTasks.
 */
public abstract class SdkPriorityAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
