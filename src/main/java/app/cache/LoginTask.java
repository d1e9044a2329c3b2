/*
 * Logs in to one server in the background with a new client identified by the device's ANDROID_ID.
 * On success, a stored server (serverId other than -1) takes the auth response and a new checkedAt
 * and is saved, and the client becomes the application's current one. On failure, any partial auth
 * response is still saved. onPostExecute passes the result, null on success, to onLoginError
 * unless notified is set.
 */
package app.cache;

import android.provider.Settings;

import app.http.RestClient.NetworkConnectionHolder;
import app.http.Server;
import app.license.ApplicationResponse;
import app.util3.CallbackTask;

import com.garsavia.App;

import java.util.Date;

public final class LoginTask extends CallbackTask<Server, Object, Exception, LoginTask.LoginListener> {

    public interface LoginListener {
        void onLoginError(Exception error);
    }

    /**
     * When true, onPostExecute skips the listener.
     */
    public Boolean notified = Boolean.FALSE;
    public NetworkConnectionHolder connection;
    public CdsClient session;

    public LoginTask(LoginListener callback) {
        super(callback);
    }

    @Override
    public final Exception doInBackground(Server... servers) {
        final Server server = servers[0];
        connection = new NetworkConnectionHolder();
        session = new CdsClient(App.instance, Settings.Secure.getString(App.context.getContentResolver(), Settings.Secure.ANDROID_ID), server);

        try {
            session.authenticate(true, connection);
        } catch (Exception e) {
            // keep what the server reported before the failure for a stored server
            ApplicationResponse authResponse = session.authResponse;
            if (authResponse != null  &&  server.serverId != -1) {
                server.updateFrom(authResponse);
                App.instance.serverStore.saveServer(server);
            }
            return e;
        }

        // A cancelled task, or a server with serverId -1, leaves both the store and the current
        // client untouched.
        if (!isCancelled() && server.serverId != -1) {
            server.updateFrom(session.authResponse);
            server.checkedAt = new Date();
            App.instance.serverStore.saveServer(server);
            App.instance.setCdsClient(session);
        }
        return null;
    }

    @Override
    public final void onPostExecute(Exception e) {
        if (callback != null  &&  !notified)
            callback.onLoginError(e);
    }
}
