package app.cache;

/**
 * Reports through onError2 instead of onFinished, and never shows cached pages before the network
 * result.
 */
public final class CallbackRequestTask extends CdsRequestTask {
    public Runnable callback2;

    public CallbackRequestTask(ResponseListener callback, Runnable callback2) {
        super(callback);
        this.callback2 = callback2;
    }

    @Override
    public final void onPostExecute(Exception error) {
        if (callback != null  &&  !isCancelled())
            callback.onError2(error);
    }
}
