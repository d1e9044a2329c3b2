/*
 * Parses an application info JSON string into version, edition, license and database fields, and
 * checks them against a Server. "version" and "edition" are required, and a missing one is logged
 * and raised as UnsupportedJsonException. The license object is optional, so without it type stays
 * 1 and expiry stays 0. Version turns text such as "1.2.3" into a numeric code, and isAtLeast
 * compares responses by that code.
 */
package app.license;

import android.util.Log;

import app.cache.JsonParser;
import app.content.ApiResponse;
import app.http.ResponseParseException;
import app.http.Server;
import app.http.UnsupportedJsonException;
import app.util.Texts;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApplicationResponse extends ApiResponse  {

    public final String versionName;
    public final boolean cdsAnonymousEnabled;
    public final String databaseUpdateId;
    public final int edition;
    public final Version versionInfo;
    public final License license = new License();


    public ApplicationResponse(String jsonString) throws ResponseParseException {
        JSONObject json = JsonParser.createJsonObject(jsonString);
        try {
            versionName = json.getString("version");
            versionInfo = new Version(versionName);
            edition = Texts.parseEdition(json.getString("edition"));

            JSONObject licenseObj = json.optJSONObject("license");
            if (licenseObj != null) {
                license.type = Texts.parseLicenseType(licenseObj.getString("type"));
                licenseObj.optString("id", null);
                // Falls back to 0 when "expiresInMinutes" is absent.
                license.expiryMinutes = licenseObj.optLong("expiresInMinutes");
            }
            databaseUpdateId = json.optString("databaseUpdateId", null);
            cdsAnonymousEnabled = json.optBoolean("cdsAnonymousEnabled", false);
            json.optString("serviioId", null);

        } catch (JSONException e) {
            Log.w("GarsaVia", "[ApplicationResponse:fromJson]", e);
            throw new UnsupportedJsonException(e, jsonString);
        }
    }

    public final boolean isCompatibleWith(Server server){
        // Both version and databaseUpdateId must equal the server's version and databaseId.
        // Any null gives false.
        return server != null && versionName!=null && versionName.equals(server.version) && databaseUpdateId!=null && databaseUpdateId.equals(server.databaseId);
    }

    /**
     * Compares numeric codes rather than text, so 1.10.0 (code 1010000) ranks above 1.9.0 (code
     * 1009000).
     */
    public final boolean isAtLeast(Version other){
        return versionInfo.code >= other.code;
    }


    public static final class Version {
        public final String text;
        public final long code;    // for sorting, comparing
        public final int minor;
        public final int patch;

        public Version(String versionText){
            text = versionText;

            boolean isSnapshot = versionText.contains("-SNAPSHOT");
            // Example: "1.2-SNAPSHOT" becomes "1.2", which gives major 1, minor 2 and patch 0.
            // Text with no digits, such as "beta", leaves an empty first chunk, and parseInt then
            // throws NumberFormatException.
            versionText = versionText.replaceAll("[^\\d.]", "");  // removes all but digits and periods
            String[] chunks = versionText.split("\\.");

            int major = Integer.parseInt( chunks[0] );
            if (chunks.length > 1){
                minor = Integer.parseInt( chunks[1] );
            }
            else {
                minor = 0;
            }
            if (chunks.length > 2){
                patch = Integer.parseInt( chunks[2] );
            }
            else {
                patch = 0;
            }
            if (chunks.length > 3) {
                int labelN = Integer.parseInt( chunks[3] );
            }

            // Example: "2.1.3" gives 2000000 + 1000 + 3 = 2001003. The ordering holds only while
            // minor and patch stay below 1000, and the product is computed in int before it is
            // widened to long.
            code = (major * 1000000) + (minor * 1000) + patch;
        }

        @Override
        public final String toString(){
            return text;
        }
    }


    public static final class License {
        public int type = 1 ;
        public long expiryMinutes = 0;      // in minutes
    }

}
