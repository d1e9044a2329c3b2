/*
 * Handles messages from the Cast receiver by logging their text at debug level; nothing else
 * happens with them.
 */
package app.cast;

import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

public final class CastMessageListener implements Cast.MessageReceivedCallback {

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        Log.d("GarsaVia:Cast", "onMessageReceived: " + message);
    }
}
