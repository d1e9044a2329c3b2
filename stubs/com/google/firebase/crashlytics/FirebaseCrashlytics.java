// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (com.google.firebase:firebase-crashlytics):
// keeps the recorded exceptions and the custom keys instead of reporting them.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public final List<Throwable> recordedExceptions = new ArrayList<>();
	public final Map<String, String> customKeys = new HashMap<>();

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public synchronized void recordException(Throwable throwable) {
		recordedExceptions.add(throwable);
	}

	public synchronized void setCustomKey(String key, String value) {
		customKeys.put(key, value);
	}
}
