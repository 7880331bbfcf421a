/*
 * Parameters print in sorted key order; a null Bundle throws here, whereas Firebase accepts null
 * parameters.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which no registry here serves: each event, its name and its
 * parameters, is written to the Android log under the tag FirebaseAnalytics.
 */
public final class FirebaseAnalytics {
	private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

	public static FirebaseAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public void logEvent(String name, Bundle params) {
		StringBuilder event = new StringBuilder(name);
		for (String key : new java.util.TreeSet<>(params.keySet())) {
			event.append(' ').append(key).append('=').append(params.get(key));
		}
		Log.i("FirebaseAnalytics", event.toString());
	}
}
