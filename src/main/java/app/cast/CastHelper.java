/*
 * Static helpers for the app's custom Cast channel: building JSON command strings, checking
 * whether a Cast session is connected, and sending a string on the channel's namespace. Each
 * session lookup goes through the shared CastContext of App.instance; a RuntimeException during
 * lookup is logged and treated as no session.
 */
package app.cast;

import android.util.Log;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.garsavia.App;

import app.log.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CastHelper {

    /**
     * For example, ("pause", true, false) gives an object with command "pause" and args [true,
     * false]; with no booleans, args is an empty array.
     */
    public static String buildCommand(String command, boolean... args) {
        JSONObject json = new JSONObject();
        try {
            json.put("command", command);
            JSONArray array = new JSONArray();
            for (boolean arg : args) array.put(arg);
            json.put("args", array);

        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return json.toString();
    }

    /**
     * True only when a current Cast session exists and reports itself connected.
     */
    public static boolean isConnected() {
        CastSession currentSession;
        try {
            currentSession = CastContext.getSharedInstance(App.instance)
                    .getSessionManager().getCurrentCastSession();
        } catch (RuntimeException e) {
            ErrorLogger.logException(e);
            currentSession = null;
        }
        if (currentSession != null) {
            Session session = null;
            try {
                session = CastContext.getSharedInstance(App.instance)
                        .getSessionManager().getCurrentCastSession();
            } catch (RuntimeException e) {
                ErrorLogger.logException(e);
            }
            if (session.isConnected()) return true;
        }
        return false;
    }

    public static void sendMessage(String message) {
        // The outer catch also covers a null session left by a failed lookup, so a failure is
        // logged rather than thrown; the send result goes to CastResultCallback.
        try {
            CastSession session;
            try {
                session = CastContext.getSharedInstance(App.instance).getSessionManager()
                        .getCurrentCastSession();
            } catch (RuntimeException e) {
                ErrorLogger.logException(e);
                session = null;
            }
            //noinspection ConstantConditions
            session.sendMessage("urn:x-cast:com.garsavia.cast.data", message)
                    .setResultCallback(new CastResultCallback());
        } catch (Exception e) {
            Log.e("GarsaVia:Cast", "Exception while sending message", e);
        }

    }

}
