// Stand-in for Google Cast's CastContext (com.google.android.gms:play-services-cast-framework): the
// one shared instance, made with the options of the OptionsProvider that the manifest names in the
// meta-data com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME; it fails as the real
// one does when that entry is missing. It holds the SessionManager.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class CastContext {
	public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
			"com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

	private static CastContext sharedInstance;

	private final CastOptions castOptions;
	private final SessionManager sessionManager = new SessionManager();

	private CastContext(CastOptions castOptions) {
		this.castOptions = castOptions;
	}

	/**
	 * This stub accepts calls from any thread, whereas Cast's getSharedInstance must be called on
	 * the main thread and throws otherwise.
	 */
	public static synchronized CastContext getSharedInstance(Context context) {
		if (sharedInstance == null) {
			Context appContext = context.getApplicationContext();
			OptionsProvider provider = loadOptionsProvider(appContext);
			sharedInstance = new CastContext(provider.getCastOptions(appContext));
		}
		return sharedInstance;
	}

	public CastOptions getCastOptions() {
		return castOptions;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	private static OptionsProvider loadOptionsProvider(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			String className = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
			if (className == null) {
				throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be"
						+ " provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER_CLASS_NAME_KEY + ".");
			}
			return (OptionsProvider) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
			throw new IllegalStateException("Failed to initialize CastContext.", e);
		}
	}
}
