package product.clicklabs.bistrocustomerapp.config;

import android.content.Context;
import android.content.Intent;

public class Config {

	// give a tag name
	public static final String TAG = "BistroOffers GCM";

	// GCM sender id (project number from the Google Cloud Console)
	private static final String GCM_ID = "YOUR_GCM_SENDER_ID";

	public static String getGCMId() {
		return GCM_ID;
	}

	// Create a Intent filter MESSAGE_ACTION
	 static final String DISPLAY_MESSAGE_ACTION =
	 "product.clicklabs.bistrocustomerapp.DISPLAY_MESSAGE";

	// Create a Extra name EXTRA_MESSAGE.
	 static final String EXTRA_MESSAGE = "message";

	 public static void displayMessage(Context context, String message) {
	 Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
	 intent.putExtra(EXTRA_MESSAGE, message);
	 context.sendBroadcast(intent);
	 }

}
