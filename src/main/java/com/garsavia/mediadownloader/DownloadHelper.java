/*
 * Starts media downloads and computes their cache paths. startDownload records the current network
 * type and turns a content URL into a full media URL. It then packs the request into a Bundle and
 * starts DownloadService, which rebuilds it as a DownloadRequest through the same keys. The two
 * path methods map a title and URL to a file under the Videos cache: one flat, and one nested by
 * series and season for type 2.
 */
package com.garsavia.mediadownloader;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.garsavia.App;

import app.log.ErrorLogger;
import app.content.ContentUrl;
import app.util.Texts;
import app.util3.AppUtils;

import java.io.File;

public final class DownloadHelper {
	public final Context context;
	public final DownloadDatabase database;

	public DownloadHelper(App application) {
		super();
		context = application;
		database = new DownloadDatabase(application);
	}

	public static void startDownload(FragmentActivity activity, String file, @NonNull ContentUrl contentUrl,
	                                 String title, String subtitle) {

		ConnectivityManager connectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Stays -1 when there is no active or connecting network. Otherwise it holds the
		// ConnectivityManager type of the active network.
		int networkType = -1;
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			networkType = networkInfo.getType();
		}

		String url = App.instance.cdsClient.buildUrl(contentUrl.url);

		App app = App.instance;
		// The app-wide helper is created on first use. Its application context, not the calling
		// activity, starts the service.
		if (app.downloadHelper == null) {
			app.downloadHelper = new DownloadHelper(app);
		}
		DownloadHelper downloadHelper = app.downloadHelper;

		Context context = downloadHelper.context;
		Intent downloadIntent = new Intent(context, DownloadService.class);
		downloadIntent.setAction(DownloadService.ACTION_DOWNLOAD);

		Bundle bundle = new Bundle();
		// These keys must match the ones DownloadRequest reads back.
		bundle.putInt("networkType", networkType);
		bundle.putString("mediaUrl", url);
		bundle.putString("downloadFile", file);
		bundle.putString("title", title);
		bundle.putString("subtitle", subtitle);

		downloadIntent.putExtra(DownloadService.KEY_REQUEST_BUNDLE, bundle);
		context.startService(downloadIntent);
	}

	/**
	 * For every type except 2, the result is <cache>/Videos/<type name>/<escaped
	 * title><extension>. Type 2 is rejected because its path needs the series and season handled
	 * by getNestedVideoCacheFile.
	 */
	public static String getVideoCacheFile(int type, String title, ContentUrl contentUrl) {
		File cacheDir = ErrorLogger.getCacheDir("Videos/" + Texts.contentTypeName(type));
		if (type == 2) {
			throw new IllegalArgumentException("Use getCacheFile(CDSItem.ContentType, String, ContentUrl, String, String)");
		}
		StringBuilder fileName = new StringBuilder(cacheDir.toString());
		fileName.append('/');
		AppUtils.appendEscaped(fileName, title);
		// The extension comes from the ContentUrl, with parseUrl called first when it is still
		// null.
		if (contentUrl.fileExtension == null) {
			contentUrl.parseUrl();
		}
		fileName.append(contentUrl.fileExtension);

		return fileName.toString();
	}

	/**
	 * Only for type 2. Builds <cache>/Videos/<type
	 * name>/<series>/<season>/<title><extension>, with each segment escaped; a series or
	 * season that is not known (null) is left out.
	 */
	public static String getNestedVideoCacheFile(int type, String title, ContentUrl contentUrl, String series,
	                                             String season) {
		if (type != 2) {
			throw new IllegalArgumentException("Use getCacheFile(CDSItem.ContentType, String, ContentUrl)");
		}
		File cacheDir = ErrorLogger.getCacheDir("Videos/" + Texts.contentTypeName(type));
		StringBuilder fileName = new StringBuilder(cacheDir.toString());
		fileName.append('/');
		if (series != null) {
			AppUtils.appendEscaped(fileName, series);
			fileName.append('/');
		}
		if (season != null) {
			AppUtils.appendEscaped(fileName, season);
			fileName.append('/');
		}
		AppUtils.appendEscaped(fileName, title);
		if (contentUrl.fileExtension == null) {
			contentUrl.parseUrl();
		}
		fileName.append(contentUrl.fileExtension);

		return fileName.toString();
	}

	/**
	 * Built by DownloadService from the Bundle made in startDownload. A missing networkType reads
	 * as 0, the Bundle default, and missing strings read as null.
	 */
	public static final class DownloadRequest {
		public final String url;
		public final String filePath;
		public final String title;
		public final int networkType;
		public final String subtitle;

		public DownloadRequest(Bundle bundle) {
			networkType = bundle.getInt("networkType");
			url = bundle.getString("mediaUrl");
			filePath = bundle.getString("downloadFile");
			title = bundle.getString("title");
			subtitle = bundle.getString("subtitle");
		}

		@NonNull
		@Override
		public String toString() {
			return title;
		}
	}
}
