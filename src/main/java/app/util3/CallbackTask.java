package app.util3;

import android.os.AsyncTask;

/**
 * Convenience base for an AsyncTask containing a callback interface.
 * Adds a typed callback object of type C.
 */
public abstract class CallbackTask<Params, Progress, Result, C> extends AsyncTask<Params, Progress, Result> {
	public C callback;

	public CallbackTask(C callback) {
		this.callback = callback;
	}
}
