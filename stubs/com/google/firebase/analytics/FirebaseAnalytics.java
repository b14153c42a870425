// Stand-in for Google's Firebase Analytics, which needs Google's service and can't be had here.
// logEvent writes the event's name and parameters to the log (tag FirebaseAnalytics).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class FirebaseAnalytics {

	public static FirebaseAnalytics getInstance(Context context) {
		// Unlike Firebase, a new object per call.
		return new FirebaseAnalytics();
	}

	public void logEvent(String name, Bundle params) {
		StringBuilder event = new StringBuilder(name);
		for (String key : new TreeSet<>(params.keySet())) {
			event.append(' ').append(key).append('=').append(params.get(key));
		}
		Log.i("FirebaseAnalytics", event.toString());
	}
}
