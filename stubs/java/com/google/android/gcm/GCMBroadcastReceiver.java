// Stand-in for the GCM client library (com.google.android.gcm.GCMBroadcastReceiver): a push service's receiver; it hands each GCM broadcast (RECEIVE, REGISTRATION) to the app's GCM intent service.
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(service);
		setResult(Activity.RESULT_OK, null, null);
	}

	/**
	 * The service that gets the broadcasts: by default the app package's GCMIntentService.
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
