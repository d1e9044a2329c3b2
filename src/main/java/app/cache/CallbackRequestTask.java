package app.cache;

/**
 * Reports through onPendingLoadFinished instead of onFinished, and never shows cached pages
 * before the network result.
 */
public final class CallbackRequestTask extends CdsRequestTask {
    public Runnable pendingAction;

    public CallbackRequestTask(ResponseListener callback, Runnable pendingAction) {
        super(callback);
        this.pendingAction = pendingAction;
    }

    @Override
    public final void onPostExecute(Exception error) {
        if (callback != null  &&  !isCancelled())
            callback.onPendingLoadFinished(error);
    }
}
