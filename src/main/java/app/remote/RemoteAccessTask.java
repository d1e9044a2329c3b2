/*
 * A background task that reads a server's remote-access settings through its private IP and
 * replaces the password with the one stored on the Server. It then writes the settings back with a
 * PUT. doInBackground yields true only when that write reports success, and any connection or
 * parse failure yields false. onPostExecute notifies the callback whatever the result was.
 */
package app.remote;

import android.util.Log;

import app.http.ConnectionException;
import app.http.HttpResponse;
import app.http.ResponseParseException;
import app.http.Server;
import app.http.ServerClient;
import app.license.RemoteAccessResponse;
import app.server.ui.CheckServerFragment;
import app.util3.CallbackTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteAccessTask extends CallbackTask<Server, Void, Boolean, Object> {

    public RemoteAccessTask(CheckServerFragment task){
        super(task);
    }

    @Override
    public final Boolean doInBackground(Server... args) {
        // Only the first argument is used.
        Server server = args[0];
        String serverAddress = server.privateIp;
        String serverPassword = server.password;
        ServerClient serverClient = new ServerClient(serverAddress,1);
        HttpResponse response;

        try {
            response = serverClient.get("remote-access", null, null);
        } catch (ConnectionException e) {
            return Boolean.FALSE;
        }

        RemoteAccessResponse resp;
        try {
            resp = RemoteAccessResponse.fromJson(response.body);
        } catch (ResponseParseException e) {
            return Boolean.FALSE;
        }

        // add password to response
        resp.password = serverPassword;

        // convert to json
        String json = null;
        try{
            // These keys match the ones fromJson reads, so the settings go back to the server in
            // the form they were read.
            JSONObject data = new JSONObject();
            data.put("remoteUserPassword", resp.password);
            data.put("preferredRemoteDeliveryQuality", resp.preferredQuality );
            data.put("portMappingEnabled", resp.portMappingEnabled);
            data.put("externalAddress", resp.externalAddress);
            data.put("externalPort", resp.externalPort);
            data.put("externalSSLPort", resp.externalSslPort);
            json = data.toString();
        } catch (JSONException e) {
            Log.w("GarsaVia", "[RemoteAccessResponse:generateJsonFor1_x]", e);
        }

        try {
            response = serverClient.putRemoteAccess(json);
        } catch (ConnectionException e) {
            return Boolean.FALSE;
        }

        // response now holds the PUT result, so the returned value reflects the write, not the
        // earlier read.
        return Boolean.valueOf( response.isSuccess() );
    }

    @Override
    public final void onPostExecute(Boolean resultOK) {
        // The callback object must implement Callback2, otherwise the cast throws
        // ClassCastException. resultOK is not passed on to it.
        if (callback != null) {
            ((Callback2) callback).onResult();
        }
    }

    public interface Callback2 {
        public void onResult();
    }

}
