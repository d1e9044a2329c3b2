/*
 * Result handler for Cast message sends, as attached in CastHelper.sendMessage. It logs an error
 * when the returned status is not a success; the result is cast to Status.
 */
package app.cast;

import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class CastResultCallback implements ResultCallback {

    @Override
    public void onResult(Result result) {
        if (!((Status) result).isSuccess()) {
            Log.e("GarsaVia:Cast", "Sending message failed");
        }
    }
}
