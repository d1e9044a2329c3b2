// Stand-in for Google Play services' PendingResult (com.google.android.gms:play-services-base): the
// stand-in calls finish at once, so a callback set later is called as soon as it is set.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(result);
	}
}
