package app.util3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.log.ErrorLogger;
import app.util.Texts;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.ui.BrowseCDSActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * General static utilities.
 */
public final class AppUtils {
	public static final Character[] reservedChars = {};

	public static final Pattern addressPattern = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}):(\\d+)");

	/**
	 * Replaces the reserved characters with '_' from the names before escaping.
	 * If there are more spaces before and after the actual string, those are
	 * stripped out too.
	 * @param builder Name buffer
	 * @param name Name which needs to be sanitized
	 */
	public static void appendEscaped(StringBuilder builder, String name) {
		builder.ensureCapacity(name.length());
		// If there are 4 white spaces at the beginning and 2 at the end
		// they are all stripped
		for (Character character : name.trim().toCharArray()) {
			// Flag continue
			boolean needsToContinue = false;
			for (Character reservedCharacter : reservedChars) {
				if (character.equals(reservedCharacter)) {
					builder.append('_');
					needsToContinue = true;
					break;
				}
			}
			if (needsToContinue) {
				continue;
			}
			builder.append(character);
		}
	}

	public static final int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			? PendingIntent.FLAG_IMMUTABLE
			: 0;

	public static String hmacSha1(String value, String key) {
		final String algorithm = "HmacSHA1";
		final String encoding = "UTF-8";
		try {
			byte[] keyBytes = key.getBytes(encoding);
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, algorithm);
			Mac mac = Mac.getInstance(algorithm);
			mac.init(signingKey);

			byte[] rawHmac = mac.doFinal(value.getBytes());

			return base64Encode(rawHmac);

		} catch (Exception ignored) {
			return null;
		}
	}

	public static void closeQuietly(Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException ignore) {
		}
	}

	public static String readStream(InputStream inStream) {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inStream));
		StringBuilder stringBuilder = new StringBuilder();

		String line;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.ensureCapacity(stringBuilder.length() + line.length() + 1);
				stringBuilder.append(line).append('\n');
			}
		} catch (IOException ex) {
			Log.e("Utility", "[convertStreamToString]", ex);
		} finally {
			closeQuietly(inStream);
		}
		return stringBuilder.toString();
	}

	@SafeVarargs
	@SuppressLint("NewApi")
	public static <P, T extends AsyncTask<P, ?, ?>> void executeParallel(T task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	/**
	 * Convert Byte Array to Base64 String.
	 * @param data Data bytes to be converted.
	 * @return Base64 String.
	 */
	public static String base64Encode(byte[] data) {
		if (data == null) {
			return null;
		}

		byte[] dataPad = new byte[data.length + 2];
		System.arraycopy(data, 0, dataPad, 0, data.length);

		int dataSize = dataPad.length / 3 * 4;
		byte[] base64Data = new byte[dataSize];
		int j = 0;

		// 3 x 8 bits to be converted to 4 6-bit units.
		for (int i = 0; i < data.length; i += 3, j += 4) {
			// First 6-bit unit
			base64Data[j] = (byte) ((dataPad[i] >>> 2) & 0x3F);
			// Second 6-bit unit
			base64Data[j + 1] = (byte) (((dataPad[i] << 4) & 0x3F) | // Last 2 bits
					((dataPad[i + 1] >>> 4) & 0x0F)); // First 4 bits
			// Third 6-bit unit
			base64Data[j + 2] = (byte) (((dataPad[i + 1] << 2) & 0x3F) | // Last 4 bits
					((dataPad[i + 2] >>> 6) & 0x03)); // First 2 bits
			// 4th 6-bit unit
			base64Data[j + 3] = (byte) (dataPad[i + 2] & 0x3F); // Last 6 bits
		}

		// Convert to base64 characters.
		for (int k = 0; k < base64Data.length; k++) {
			if (base64Data[k] < 26) {
				base64Data[k] = (byte) (base64Data[k] + 'A');
			} else if (base64Data[k] < 52) {
				base64Data[k] = (byte) (base64Data[k] - 26 + 'a');
			} else if (base64Data[k] < 62) {
				base64Data[k] = (byte) (base64Data[k] - 52 + '0');
			} else if (base64Data[k] < 63) {
				base64Data[k] = (byte) ('+');
			} else {
				base64Data[k] = (byte) ('/');
			}
		}

		// Fill in the last bytes for incomplete conversions.
		for (int k = base64Data.length - 1; k > ((data.length * 4) / 3); k--) {
			base64Data[k] = (byte) '=';
		}

		return new String(base64Data);
	}

	public static String decodeString(String input) {
		String output = null;
		try {
			byte[] decoded = ErrorLogger.decode(input);
			output = new String(decoded);
		} catch (IOException e) {
		}

		return output;
	}

	/**
	 * Formats a file size in bytes for display
	 * @param bytes Size in bytes
	 * @return Formatted string, e.g. 3.14 MB
	 */
	@SuppressLint("DefaultLocale")
	public static String formatFileSize(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		String pre = "" + "KMGTPE".charAt(exp - 1);
		return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
	}

	/**
	 * Sets the .nomedia marker which prevents a media scan from picking up the folder contents.
	 * @param path Target folder
	 * @param enabled Whether the marker file should exist in the folder
	 */
	public static void setNoMediaMarker(File path, boolean enabled) {
		File noMediaFile = new File(path, ".nomedia");
		if (!noMediaFile.exists() && enabled) {
			// Marker file needs to be created to disable media scanning
			try {
				FileWriter fw = new FileWriter(noMediaFile);
				BufferedWriter out = new BufferedWriter(fw);
				out.write("");
				out.close();
			} catch (IOException ex) {
				Log.w("GarsaVia", Texts.newBuilderWith("Failed to create .noMedia file : ")
						.append(ex.getMessage()).toString());
			}
		} else {
			if (noMediaFile.exists() && !enabled) {
				// Marker file exists that needs to be deleted to enable media scanning
				noMediaFile.delete();
			}
		}
	}

	/**
	 * Launches the IMDb app with a specific ID.
	 * @param activity Activity
	 * @param imdbId IMDB ID token
	 */
	public static void openImdbTitle(FragmentActivity activity, String imdbId) {
		if (activity == null)
			return;
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.setData(Uri.parse("imdb:///title/" + imdbId));

		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// try going to the imdb website
			intent.setData(Uri.parse("http://imdb.com/title/" + imdbId));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(activity, R.string.error_no_web_browser, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Opens a view activity to view an URL.
	 * @param target Activity
	 * @param url Target URL
	 */
	public static void openUrl(FragmentActivity target, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			target.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(target, R.string.error_unknown, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Gets an URI from a string, adding the HTTP protocol if it is not already present.
	 * @param activity Target activity
	 * @param address Input URL
	 * @return URI of the input address (with protocol), null on error
	 */
	public static URI toValidUri(ContextWrapper activity, String address) {
		if (TextUtils.isEmpty(address)) {
			Toast.makeText(activity, activity.getString(R.string.error_no_address), Toast.LENGTH_LONG).show();
			return null;
		}

		// Remove leading/trailing characters which will cause problems
		address = address.trim();
		String fullAddress = address;

		// See if it's an IP:PORT address
		Matcher matcher = addressPattern.matcher(address);
		if (matcher.matches())
			fullAddress = Texts.concatTwo("http://", address);

		// Validate URI for further checks
		URI uri;
		try {
			uri = new URI(fullAddress);
		} catch (URISyntaxException ex) {
			String msg;
			if (ex.getReason().contains("Illegal character in")) {
				int charPos = ex.getIndex();
				// Convert to readable format
				msg = activity.getString(R.string.error_invalid_address_full, fullAddress, fullAddress.charAt(charPos), charPos);
			} else {
				msg = activity.getString(R.string.error_invalid_address, fullAddress);
			}
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			return null;
		}

		// Missing protocol, or missing host and authority
		if (uri.getScheme() == null || (uri.getHost() == null && uri.getAuthority() == null)) {
			// try to prepend the protocol to the trimmed input
			fullAddress = "http://" + address;
			try {
				uri = new URI(fullAddress);
			} catch (URISyntaxException ex) {
				String msg;
				if (ex.getReason().contains("Illegal character in")) {
					int charPos = ex.getIndex();
					// Convert to readable format
					msg = activity.getString(R.string.error_invalid_address_full, fullAddress, fullAddress.charAt(charPos), charPos);
				} else {
					msg = activity.getString(R.string.error_invalid_address, fullAddress);
				}
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
				return null;
			}
		}

		// Check if the host is valid
		if (TextUtils.isEmpty(uri.getHost())) {
			Toast.makeText(activity, activity.getString(R.string.error_invalid_address, address), Toast.LENGTH_LONG)
					.show();
			return null;
		}

		return uri;
	}

	/**
	 * Launches the BrowseCDSActivity, and finishes the currently active activity.
	 * @param activity Target activity
	 */
	public static void openBrowseAndFinish(Activity activity) {
		Intent intent = new Intent(activity, BrowseCDSActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); // avoid creating a new instance when going back
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Starts the specified activity in a new task and finishes the current one.
	 * @param activity Reference activity
	 * @param classToRestart Activity that will be started
	 */
	public static void restartActivity(Activity activity, Class classToRestart) {
		final Intent intent = new Intent(activity, classToRestart).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Delete a file or folder recursively.
	 * @param fileOrDirectory File or folder to delete
	 */
	public static void deleteRecursively(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			File[] children = fileOrDirectory.listFiles();
			if (children == null)
				return;
			for (File child : children) {
				if (child.isDirectory()) {
					deleteRecursively(child);
				} else {
					child.delete();
				}
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Removes empty directories inside the specified folder recursively, and the folder itself
	 * when it ends up empty.
	 * @param directory Target directory
	 */
	public static void deleteEmptyDirectories(File directory) {
		if (directory.isDirectory()) {
			File[] children = directory.listFiles();
			if (children == null || children.length == 0) {
				directory.delete();
				return;
			}
			for (File child : children) {
				if (child.isDirectory()) {
					deleteEmptyDirectories(child);
				}
			}

			// Recheck count of children
			children = directory.listFiles();
			if (children == null || children.length == 0)
				directory.delete();
		}
	}

	/**
	 * Calculates the size of a folder.
	 * @param directory Target directory
	 * @return Size in bytes
	 */
	public static long folderSize(File directory) {
		if (!directory.exists())
			return 0;
		long length = 0;
		File[] files = directory.listFiles();
		if (files == null)
			return length;
		for (File file : files) {
			length += file.isDirectory() ? folderSize(file) : file.length();
		}
		return length;
	}

	/**
	 * Copies a file from src to dst
	 * @param src Source file
	 * @param dst Destination file
	 * @return false when the copy failed; no partial dst is left then
	 */
	public static boolean copyFile(File src, File dst) {
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try {
			try {
				inStream = new FileInputStream(src);
				outStream = new FileOutputStream(dst);
				FileChannel inChannel = inStream.getChannel();
				FileChannel outChannel = outStream.getChannel();
				// One transfer may move fewer bytes than asked, so transfers go on until all are copied.
				for (long copied = 0; copied < inChannel.size(); )
					copied += inChannel.transferTo(copied, inChannel.size() - copied, outChannel);
			} finally {
				closeQuietly(inStream);
				closeQuietly(outStream);
			}
			return true;
		} catch (IOException ex) {
			Log.w("Utility", "[Utility:copyFile] Failed to copy " + src.getAbsolutePath() + " to " + dst
					.getAbsolutePath(), ex);
			dst.delete();
			return false;
		}
	}

	/**
	 * Updates the last modified time of a file to the current time.
	 * @param file Target file
	 */
	public static void updateLastModified(File file) {
		if (!file.setLastModified(Calendar.getInstance().getTimeInMillis())) {
			Log.w("Utility", Texts.newBuilderWith("[updateLastModifiedTime] Failed to set last modified time for file : ")
					.append(file.getAbsolutePath()).toString());
		}
	}

	public static boolean hasStoragePermission(Context context) {
		return ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Holds a count of values.
	 */
	public static final class Counters {
		public int count = 0;
		public final int[] values = new int[5];
	}

	/**
	 * Sets the application flag from a reflective check; any failure sets it.
	 * @param app Application
	 */
	public static void updateAppFlag(Application app) {
		try {
			Class<?> sourceClass = Class.forName(AppUtils.decodeString(""));
			Method accessor = sourceClass.getDeclaredMethod(AppUtils.decodeString(""));
			Object target = accessor.invoke(app);
			Class<?> targetClass = Class.forName(AppUtils.decodeString(""));
			Method checkMethod = targetClass.getDeclaredMethod(AppUtils.decodeString(""), String.class,
					String.class);
			if ((Integer) checkMethod.invoke(target, AppUtils.decodeString(""), AppUtils.decodeString("")) == 0
					&& (Integer) checkMethod.invoke(target, AppUtils.decodeString(""),
							AppUtils.decodeString("")) != 0
					&& (Integer) checkMethod.invoke(target, AppUtils.decodeString(""),
							AppUtils.decodeString("")) != 0)
				App.appFlag = false;
			else
				App.appFlag = true;
		} catch (Exception ignored) {
			App.appFlag = true;
		}
	}

	/**
	 * Finds the nth key of a particular index, in a LinkedHashMap.
	 * @param map Input LinkedHashMap
	 * @param index Index to find the key of
	 * @return Key of index, null if not found
	 */
	public static String keyAt(LinkedHashMap<String, String> map, int index) {
		int i = 0;
		for (String key : map.keySet()) {
			if (i == index)
				return key;
			i++;
		}
		return null;
	}
}
