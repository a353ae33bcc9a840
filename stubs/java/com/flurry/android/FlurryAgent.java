// Stand-in for Flurry Analytics (com.flurry.android.FlurryAgent): an analytics service; here sessions and events are only logged.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session start " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session end " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "event " + eventId);
	}

	public static void onEvent(String eventId) {
		logEvent(eventId);
	}
}
