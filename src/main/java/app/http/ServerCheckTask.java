/*
 * Probes a server with a fixed sequence of requests and reports the outcome in a CheckResult whose
 * status records where the sequence stopped. It reads the application info first. Then, depending
 * on the server's API version, it reads either the user list or the default access group, and
 * finally the remote-access settings. onPostExecute hands the result to the callback.
 */
package app.http;

import android.text.TextUtils;
import android.util.Log;

import app.license.ApplicationResponse;
import app.license.RemoteAccessResponse;
import app.util3.CallbackTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerCheckTask extends CallbackTask {
    public interface ResultCallback2 { void onResult(CheckResult r); }
    @Override
    public final Object doInBackground(Object[] args) {
        // Only the first server's private IP is used, and an empty array throws.
        Server[] servers = (Server[]) args;
        // status starts at 1, and every connection or parse failure below also returns 1, so a
        // result of 1 means the probe failed somewhere.
        CheckResult result = new CheckResult();
        String ip = servers[0].privateIp;
        HttpResponse resp;
        ServerClient client = new ServerClient(ip, 2);
        try {
            resp = client.get("application", null, null);
        } catch (ConnectionException e) {
            result.status = 1;
            return result;
        }
        try {
            ApplicationResponse app = new ApplicationResponse(resp.body);
            result.serverInfo = app;
            // A server below the legacy version gives status 2, and any edition other than 2 gives
            // status 3, before any further request is made.
            if (!app.isAtLeast(ApiVersions.LEGACY_VERSION)) {
                result.status = 2;
                return result;
            }
            ApplicationResponse app2 = result.serverInfo;
            if (app2.edition != 2) {
                result.status = 3;
                return result;
            }
            ServerClient client2 = new ServerClient(ip, 1);
            // Servers at the current API list their users, and an empty list stops with status 5;
            // older servers supply a default access group id instead.
            boolean currentApi = result.serverInfo.isAtLeast(ApiVersions.CURRENT_VERSION);
            if (currentApi) {
                try {
                    resp = client2.get("users", null, null);
                } catch (ConnectionException e) {
                    result.status = 1;
                    return result;
                }
                try {
                    JSONArray users = new JSONObject(resp.body).getJSONArray("users");
                    if (users.length() == 0) {
                        result.status = 5;
                        return result;
                    }
                    for (int i = 0; i < users.length(); i++) {
                        result.users.add(users.getJSONObject(i).getString("name"));
                    }
                } catch (JSONException e) {
                    Log.e(":CheckServerTask", "[doInBackground] Failed to read users", e);
                    result.status = 1;
                    return result;
                }
            } else {
                try {
                    resp = client2.get("status", null, null);
                } catch (ConnectionException e) {
                    result.status = 1;
                    return result;
                }
                try {
                    String id = new JSONObject(resp.body).getString("defaultAccessGroupId");
                    result.defaultAccessGroupId = id;
                } catch (JSONException e) {
                    Log.e(":CheckServerTask", "[doInBackground] Failed to read defaultAccessGroupId", e);
                    result.status = 1;
                    return result;
                }
            }
            try {
                resp = client2.get("remote-access", null, null);
            } catch (ConnectionException e) {
                result.status = 1;
                return result;
            }
            try {
                RemoteAccessResponse raResp = RemoteAccessResponse.fromJson(resp.body);
                result.remoteAccess = raResp;
                // Only older servers need a remote-access password, and a missing one gives status
                // 4.
                if (!currentApi) {
                    if (TextUtils.isEmpty(raResp.password)) {
                        result.status = 4;
                        return result;
                    }
                }
                // A completed probe ends with 6 when no external address is set and 8 when one is.
                if (TextUtils.isEmpty(raResp.externalAddress)) {
                    result.status = 6;
                } else {
                    result.status = 8;
                }
                return result;
            } catch (ResponseParseException e) {
                result.status = 1;
                return result;
            }
        } catch (ResponseParseException e) {
            result.status = 1;
            return result;
        }
    }
    @Override
    public final void onPostExecute(Object obj) {
        CheckResult result = (CheckResult) obj;
        // The callback is read from the superclass field set through the constructor; when it is
        // null, the result is dropped.
        ResultCallback2 cb = (ResultCallback2) super.callback;
        if (cb != null) cb.onResult(result);
    }
    public ServerCheckTask(ResultCallback2 callback) { super(callback); }

    /**
     * users holds name strings and is filled only on the current-API path; defaultAccessGroupId
     * keeps "1" unless an older server supplies its own.
     */
    public static final class CheckResult {
        public ApplicationResponse serverInfo;
        public RemoteAccessResponse remoteAccess;
        public String defaultAccessGroupId = "1";
        public int status = 1;
        public ArrayList users = new ArrayList();
    }
}
