// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): a crash-reporting service; here it only logs that it started.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

	public static void start(Context context) {
		Log.d("Crashlytics", "start " + context.getPackageName());
	}
}
