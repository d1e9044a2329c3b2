/*
 * Describes one server: where to reach it, its credentials, and the session and license state it
 * reported. Instances come from a discovered UPnP Device, a saved Bundle or the empty constructor.
 * updateFrom then refreshes the version, database id and license from an ApplicationResponse, and
 * hasValidSession checks that enough is stored to authenticate.
 */
package app.http;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import app.license.ApplicationResponse;
import app.util.Texts;

import com.garsavia.App;

import java.util.Calendar;
import java.util.Date;

import org.obnevik.upnp.Device;

public final class Server {
    public String accessGroupId = "1";
    public int accessLevel = 6;
    public String address;
    public String databaseId;
    public Date expiryDate;
    public String hashedPassword;
    public String name;
    public int port = 23424;
    public String previousDatabaseId;
    public String privateIp;
    public String protocol = "http";
    public long serverId = -1;
    public String username;
    public String version;
    public String wifiSsid;
    public String authToken;
    public Date checkedAt;
    public String password;
    public boolean allowSelfSignedCerts = false;

    /**
     * A session counts as valid only once checkedAt holds a nonzero time and a version is known,
     * because the version decides which credentials are required.
     */
    public final boolean hasValidSession() {
        if (checkedAt == null) return false;
        if (checkedAt.getTime() == 0) return false;
        if (TextUtils.isEmpty(version)) return false;
        ApplicationResponse.Version v = new ApplicationResponse.Version(version);
        ApplicationResponse.Version api = ApiVersions.CURRENT_VERSION;
        // newer servers authenticate by user name and hashed password, older ones by a single password
        if (v.code >= api.code) {
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(hashedPassword)) return false;
        } else {
            if (TextUtils.isEmpty(password)) return false;
        }
        return true;
    }

    public final void updateFrom(ApplicationResponse resp) {
        if (resp == null) {
            throw new IllegalArgumentException("serverInfo cannot be null");
        }
        version = resp.versionName;
        String cur = databaseId;
        // previousDatabaseId only moves when a known update id changes, so it stays null after the
        // first update.
        if (cur != null && !cur.equals(resp.databaseUpdateId)) {
            previousDatabaseId = databaseId;
        }
        databaseId = resp.databaseUpdateId;
        ApplicationResponse.License license = resp.license;
        accessLevel = license.type;
        // Zero expiry minutes clears expiryDate. Otherwise the expiry is now plus the minutes,
        // split into hours (field 11, HOUR_OF_DAY) and minutes (field 12, MINUTE); for example,
        // 150 minutes adds 2 hours and 30 minutes.
        if (license.expiryMinutes != 0) {
            Calendar expiry = Calendar.getInstance();
            expiry.setTime(new Date());
            expiry.add(11, (int) (resp.license.expiryMinutes / 60L));
            expiry.add(12, (int) (resp.license.expiryMinutes % 60L));
            expiryDate = expiry.getTime();
        } else {
            expiryDate = null;
        }
    }

    public Server(Device device) {
        privateIp = device.ipAddress;
        address = device.ipAddress;
        name = device.friendlyName;
        // The version is taken from the model number only for one specific model name; other
        // devices leave it null.
        if ("Serviio Media Server".equals(device.modelName)) {
            version = device.modelNumber;
        }
        Context ctx = App.context;
        // Records the Wi-Fi network the device is on when the object is built; this needs
        // App.context to be set.
        WifiInfo info = ((WifiManager) ctx.getApplicationContext().getSystemService("wifi")).getConnectionInfo();
        wifiSsid = info != null ? info.getSSID() : null;
    }

    /**
     * Restores a saved server. The database id is read from the "currentVersion" key, and
     * protocol, port, authToken, checkedAt and allowSelfSignedCerts keep their field defaults.
     * Missing keys yield null, or zero for id and accessLevel.
     */
    public Server(Bundle b) {
        serverId = b.getLong("id");
        address = b.getString("address");
        name = b.getString("name");
        version = b.getString("version");
        privateIp = b.getString("privateIp");
        wifiSsid = b.getString("wifiSsid");
        username = b.getString("username");
        hashedPassword = b.getString("hashedPassword");
        password = b.getString("password");
        accessGroupId = b.getString("accessGroupId");
        databaseId = b.getString("currentVersion");
        accessLevel = b.getInt("accessLevel");
        expiryDate = (Date) b.getSerializable("expiryDate");
    }

    public Server() {}

    public final String buildUrl() {
        return protocol + "://" + address + ":" + port;
    }

    @Override
    public final String toString() {
        return Texts.newBuilderWith("Server: ").append(name).append(" | ").append(buildUrl()).toString();
    }
}
