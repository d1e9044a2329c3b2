/*
 * Reads and writes server rows in the servers table and dated entries in old_server_database_ids,
 * mapping each row to a Server and back. Passwords are encoded with ErrorLogger.encodePassword on
 * write and decoded on read. Dates are stored as "yyyy-MM-dd HH:mm:ss" text, so sorting that text
 * sorts by time. A store either opens a writable database through ServerDbHelper or wraps a handle
 * it is given, which is how the helper's upgrade step reuses saveServer. SQLite exceptions from
 * queries and writes are logged and end in null or no change instead of propagating.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import app.http.Server;
import app.log.ErrorLogger;
import app.util.Texts;

import com.garsavia.App;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Stores information about servers to which we've connected in the past.
 */
public final class ServerStore extends ErrorLogger {
	/**
	 * Every instance method runs on this handle.
	 */
	public SQLiteDatabase db;

	public ServerStore(final Context context) {
		// getWritableDatabase may create or upgrade the database first, running ServerDbHelper's
		// onCreate or onUpgrade.
		db = new ServerDbHelper(context).getWritableDatabase();
	}

	public ServerStore(final SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Static so ServerDbHelper.onCreate can record ids on its handle before any store exists.
	 */
	public static void recordOldDatabaseId(final SQLiteDatabase db, final String oldId, final Date date) {
		ContentValues values = new ContentValues();
		values.put("database_id", oldId);
		// The date is formatted in the default time zone with a 24 hour clock.
		values.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
		try {
			db.insertWithOnConflict("old_server_database_ids", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLiteConstraintException e) {
			logException(e);
		} catch (SQLiteException e) {
			logException(e);
		}
	}


	/**
	 * The cursor must already be on a row and must include every column read here; the queries
	 * below pass a null projection, which selects all columns.
	 */
	public static Server cursorToServer(final Cursor c) {
		Server server = new Server();
		server.serverId = c.getLong(c.getColumnIndex("_id"));
		server.protocol = c.getString(c.getColumnIndex("protocol"));
		server.address = c.getString(c.getColumnIndex("address"));
		server.port = c.getInt(c.getColumnIndex("port"));
		final String password = c.getString(c.getColumnIndex("password"));
		// A null stored password leaves server.password unset, and a decoding failure is only
		// logged.
		if(password != null) {
			try {
				server.password = new String(ErrorLogger.decodePassword(password));
			}
			catch(IOException e) {
				Log.w("GarsaViaDB", "[createFromCursor]", e);
			}
		}
		server.name = c.getString(c.getColumnIndex("name"));
		server.version = c.getString(c.getColumnIndex("version"));
		server.allowSelfSignedCerts = Boolean.parseBoolean(c.getString(c.getColumnIndex("allow_self_signed_certs")));
		server.privateIp = c.getString(c.getColumnIndex("private_ip"));
		server.databaseId = c.getString(c.getColumnIndex("database_id"));
		server.wifiSsid = c.getString(c.getColumnIndex("wifi_ssid"));
		// A row with no license type maps to access level 6; otherwise Texts.parseLicenseType
		// turns the stored name back into a level, the reverse of what saveServer writes.
		if(c.getString(c.getColumnIndex("license_type")) == null) {
			server.accessLevel = 6;
		}
		else {
			server.accessLevel = Texts.parseLicenseType(c.getString(c.getColumnIndex("license_type")));
		}
		server.expiryDate = getDate(c, "eval_expiery_date");
		server.checkedAt = getDate(c, "last_connected_date");
		server.accessGroupId = c.getString(c.getColumnIndex("accessGroupId"));
		// The saved auth token is kept in the authToken column.
		server.authToken = c.getString(c.getColumnIndex("authToken"));
		server.username = c.getString(c.getColumnIndex("username"));
		server.hashedPassword = c.getString(c.getColumnIndex("hashed_password"));
		return server;
	}

	public ArrayList<Server>getAllServers() {
		Cursor cursor;
		try {
			cursor = db.query("servers", null, null, null, null, null,
					null);
		}
		catch(final SQLiteException e) {
			ErrorLogger.logException(e);
			// Null tells a failed query apart from an empty table, which gives an empty list.
			return null;
		}
		int count = cursor.getCount();
		ArrayList<Server> servers = new ArrayList<>();
		if(count != 0) {
			// The cursor starts before the first row, so moveToNext visits each row once.
			while(cursor.moveToNext()) {
				servers.add(cursorToServer(cursor));
			}
		}
		cursor.close();
		return servers;
	}

	/** Inserts the server if it has no id yet, else updates it, and records its previous database id
	 * if one is set. */
	public void saveServer(final Server server) {
		ContentValues values = new ContentValues();
		values.put("protocol", server.protocol);
		values.put("address", server.address);
		values.put("port", server.port);
		// A null or empty password is stored as an empty string so the NOT NULL password column is
		// still filled.
		if(!TextUtils.isEmpty(server.password)) {
			byte[] bytes = server.password.getBytes();
			String encryptedPassword = null;
			try {
				encryptedPassword = ErrorLogger.encodePassword(bytes, bytes.length);
			}
			catch (IOException e) {
				// the password stays null if it cannot be encoded
			}

			values.put("password", encryptedPassword);
		}
		else {
			values.put("password", "");
		}
		values.put("name", server.name);
		values.put("version", server.version);
		values.put("allow_self_signed_certs", Boolean.toString(server.allowSelfSignedCerts));
		values.put("private_ip", server.privateIp);
		values.put("database_id", server.databaseId);
		values.put("wifi_ssid", server.wifiSsid);
		values.put("license_type", Texts.licenseTypeName(server.accessLevel));
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = server.expiryDate;
		if (date != null) {
			values.put("eval_expiery_date", dateFormat.format(date));
		} else {
			values.putNull("eval_expiery_date");
		}
		date = server.checkedAt;
		if (date != null) {
			values.put("last_connected_date", dateFormat.format(date));
		} else {
			// A server never connected is stored with the epoch formatted in local time, so it
			// sorts after every real date in getLastConnectedServer.
			values.put("last_connected_date", dateFormat.format(new Date(0)));
		}
		values.put("accessGroupId", server.accessGroupId);
		values.put("authToken", server.authToken);
		values.put("username", server.username);
		values.put("hashed_password", server.hashedPassword);
		try {
			// A serverId of -1 marks a server not yet stored; insert returns the new row id, which
			// is written back so a later save updates that row.
			if (server.serverId == -1) {
				server.serverId = db.insert("servers", null, values);
			} else {
				// If no row has this id, the update changes nothing and no error is raised.
				db.update("servers", values, "_id = ?",
						new String[]{Long.toString(server.serverId)});
			}
			//save the previous version id if it exists
			if (server.previousDatabaseId != null) {
				// The previous id is dated now, and its entries are dropped from the app's
				// response cache.
				ServerStore.recordOldDatabaseId(db, server.previousDatabaseId, new Date());
				App.instance.responseCache.remove(server.previousDatabaseId);
			}
		}
		catch(final SQLiteException e) {
			logException(e);
		}
	}

	/** Returns the server with the latest last connected date.*/
	public Server getLastConnectedServer() {
		Cursor cursor;
		try {
			// Descending text order with limit "1" picks the newest date, since the format sorts
			// chronologically.
			cursor = db.query("servers", null, null, null, null, null,
					"last_connected_date DESC", "1");
		}
		catch(final SQLiteException e) {
			logException(e);
			return null;
		}
		Server server = null;
		if(cursor.getCount() != 0 && cursor.moveToFirst()) {
			server = cursorToServer(cursor);
		}
		cursor.close();
		return server;
	}

	public Server getServerById(final long serverId) {
		Cursor cursor;
		try {
			// _id is the primary key, so at most one row can match and the limit only makes that
			// explicit.
			cursor = db.query("servers", null, "_id = ? ",
					new String[] { Long.toString(serverId) }, null, null, null, "1");
		}
		catch(final SQLiteException e) {
			logException(e);
			return null;
		}
		Server server = null;
		if(cursor.getCount() != 0 && cursor.moveToFirst()) {
			server = cursorToServer(cursor);
		}
		cursor.close();
		return server;
	}
}
