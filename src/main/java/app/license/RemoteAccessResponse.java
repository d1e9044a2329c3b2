/*
 * Parses remote-access settings JSON into a new instance through fromJson.
 * "preferredRemoteDeliveryQuality" and "portMappingEnabled" are required, and a missing or wrongly
 * typed one is logged and raised as UnsupportedJsonException. The password and address default to
 * "", and the ports keep their field defaults of 23424 and 23524.
 */
package app.license;

import android.util.Log;

import app.cache.JsonParser;
import app.content.ApiResponse;
import app.http.ResponseParseException;
import app.http.UnsupportedJsonException;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteAccessResponse extends ApiResponse {
    public String password = "";

    public String preferredQuality;
    public boolean portMappingEnabled;
    public String externalAddress = "";
    public int externalPort = 23424;
    public int externalSslPort = 23524;

    public static RemoteAccessResponse fromJson(String jsonString) throws ResponseParseException {
        JSONObject json = JsonParser.createJsonObject(jsonString);
        RemoteAccessResponse response = new RemoteAccessResponse();
        try {
            response.password = json.optString("remoteUserPassword", "");
            response.preferredQuality = json.getString("preferredRemoteDeliveryQuality");
            response.portMappingEnabled = json.getBoolean("portMappingEnabled");
            response.externalAddress = json.optString("externalAddress", "");
            // Passing the current field value as the fallback keeps the default port when the key
            // is absent.
            response.externalPort = json.optInt("externalPort", response.externalPort);
            response.externalSslPort = json.optInt("externalSSLPort", response.externalSslPort);
            return response;

        } catch (JSONException e) {
            Log.w("GarsaVia", "[RemoteAccessResponse:parseJson]", e);
            throw new UnsupportedJsonException(e, jsonString);
        }
    }

}
