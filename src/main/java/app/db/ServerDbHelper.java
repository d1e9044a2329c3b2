/*
 * Creates and migrates the SQLite schema that holds saved servers and retired database ids,
 * currently at schema version 5. On first creation it seeds one server row from connection
 * settings in the default shared preferences. It also records thumbnail cache folder names as old
 * database ids. Upgrades add, in order, the columns each later version introduced. The step to
 * version 5 uses a ServerStore on the same handle to give every server with a username a
 * hashed_password from RequestSigner.sign and to clear its plain password.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.cache.RequestSigner;
import app.http.Server;
import app.log.ErrorLogger;

import com.garsavia.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * A helper class for creating and upgrading the server database.
 */
public final class ServerDbHelper extends SQLiteOpenHelper {
	/**
	 * Kept so onCreate can read the default shared preferences and string resources.
	 */
	public final Context context;

	public ServerDbHelper(final Context context) {
		// Version 5 must match the highest step in onUpgrade; an existing file with a lower
		// version makes the framework call onUpgrade with that version.
		super(context, "garsavia.db", null, 5);

		this.context = context;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// onCreate runs only when no database exists yet, so this table already has every column
		// the upgrade steps add and fresh installs never pass through onUpgrade.
		db.execSQL("CREATE TABLE servers (" +
				"_id INTEGER UNIQUE PRIMARY KEY, " +
				"protocol TEXT NOT NULL, " +
				"address TEXT NOT NULL, " +
				"port INTEGER NOT NULL, " +
				"password TEXT NOT NULL, " +
				"name TEXT, " +
				"private_ip TEXT, " +
				"allow_self_signed_certs TEXT, " +
				"version TEXT, " +
				"database_id TEXT, " +
				"wifi_ssid TEXT, " +
				"license_type TEXT, " +
				"eval_expiery_date TEXT, " +
				"last_connected_date TEXT," +
				"accessGroupId TEXT NOT NULL," +
				"authToken TEXT," +
				"username TEXT," +
				"hashed_password TEXT" +
				");");

		// Because database_id is UNIQUE, recordOldDatabaseId's CONFLICT_REPLACE turns a second
		// insert of the same id into a replacement that updates its date.
		db.execSQL("CREATE TABLE old_server_database_ids(" +
				"_id INTEGER UNIQUE PRIMARY KEY, " +
				"database_id TEXT UNIQUE NOT NULL, " +
				"date TEXT NOT NULL" +
				");");

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		String server = sharedPreferences.getString("serverAddress", null);
		String password = sharedPreferences.getString("serverPassword", null);

		// The row is seeded only when both address and password are non-blank; a value of only
		// spaces counts as missing.
		if(server != null && !server.trim().equals("") && password != null && !password.trim().equals("")) {
			ContentValues values = new ContentValues();
			// Missing protocol and port preferences fall back to http and port 23424.
			values.put("protocol", sharedPreferences.getString("serverProtocal", "http"));
			values.put("address", server);
			values.put("port", sharedPreferences.getInt("serverPort", 23424));
			values.put("name", context.getString(R.string.server_name));
			// accessGroupId is NOT NULL, and "1" matches the default the version 2 upgrade gives
			// existing rows.
			values.put("accessGroupId", "1");
			String encryptedPassword = null;
			try {
				byte[] bytes = password.getBytes();
				encryptedPassword = ErrorLogger.encodePassword(bytes, bytes.length);
			} catch (IOException e) {
				// the password stays null if it cannot be encoded
			}
			values.put("password", encryptedPassword);
			values.put("allow_self_signed_certs", Boolean.toString(sharedPreferences.getBoolean("advancedConnectionAllowSelfSignedCerts", false)));
			try {
				// No _id is supplied, so SQLite assigns a new row id.
				db.insertWithOnConflict("servers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (SQLiteException e) {
				ErrorLogger.logException(e);
			}
		}

		// Thumbnail cache folders named like a 32 character hash or a 36 character UUID are recorded
		// as old database ids, dated 48 hours from now.
		File thumbnailCacheDirectory = ErrorLogger.getCacheDir("ThumbnailCache");
		ArrayList<String> thumbnailPossibleDirectories = new ArrayList<>();
		if (thumbnailCacheDirectory.exists()) {
			File[] subFilePaths = thumbnailCacheDirectory.listFiles();
			if (subFilePaths != null && subFilePaths.length > 0) {
				for (File subFile : subFilePaths) {
					// A directory whose name is 32 characters with no hyphen is taken, and
					// otherwise any entry of 36 characters splitting into five hyphen-separated
					// parts is taken, for example 8-4-4-4-12; this second branch does not check
					// isDirectory.
					if (subFile.isDirectory() && subFile.getName().length() == 32 && !subFile.getName().contains("-")) {
						thumbnailPossibleDirectories.add(subFile.getName());
					} else {
						//uuid shaped name check
						if (subFile.getName().length() == 36) {
							String[] uuid = subFile.getName().split("-");
							if (uuid.length == 5) {
								thumbnailPossibleDirectories.add(subFile.getName());
							}
						}
					}
				}
			}
		}
		if (!thumbnailPossibleDirectories.isEmpty()) {
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			// The stored date lies 48 hours after creation, e.g. created at 10:00 on one day gives
			// 10:00 two days later.
			c.add(Calendar.HOUR_OF_DAY, +48);
			Date date = c.getTime();
			for (String oldHash : thumbnailPossibleDirectories) {
				ServerStore.recordOldDatabaseId(db, oldHash, date);
			}
		}
    }

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step is guarded by oldVersion < n, so upgrading from 1 runs all four in order and
		// upgrading from 3 runs only the steps for 4 and 5.
		if (oldVersion < 2) {
			// The DEFAULT is needed because a NOT NULL column is being added to rows that already
			// exist.
			db.execSQL("ALTER TABLE servers ADD accessGroupId TEXT NOT NULL DEFAULT(1)");
		}
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE servers ADD authToken TEXT");
		}
		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE servers ADD username TEXT");
		}
		if (oldVersion < 5) {
			db.execSQL("ALTER TABLE servers ADD hashed_password TEXT");
			// Wraps the handle being upgraded instead of using the Context constructor, which
			// would open the database through another helper while this upgrade is running.
			ServerStore serverStore = new ServerStore(db);
			ArrayList<Server> servers = serverStore.getAllServers();
			for (Server server : servers) {
				// Only servers with a username are converted; saveServer then writes the nulled
				// password as an empty string.
				if (!TextUtils.isEmpty(server.username)) {
					server.hashedPassword = RequestSigner.sign(server.username, server.password);
					server.password = null;
					serverStore.saveServer(server);
				}
			}
		}
	}

	@Override
	public void onOpen(final SQLiteDatabase db) {
		super.onOpen(db);
	}
}
