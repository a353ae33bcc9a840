/*
 * Hands incoming GCM broadcasts to GCMIntentService by returning that class name to the GCM
 * receiver base.
 */
package product.clicklabs.bistrocustomerapp.utils;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMreciever extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}
}
