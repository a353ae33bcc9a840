package product.clicklabs.bistrocustomerapp.utils;

import android.content.Context;

import product.clicklabs.bistrocustomerapp.common.Data;

/**
 * Forgets a push registration id that the push service has dropped, so that the app no longer
 * sends it to the server as this device's token.
 */
public class ServerUtilities {

    public static void unregister(Context context, String registrationId) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        if (registrationId != null && registrationId.equals(prefs.getString("device_token", ""))) {
            prefs.edit().remove("device_token").commit();
        }
        if (registrationId != null && registrationId.equals(Data.deviceToken)) {
            Data.deviceToken = "";
        }
    }
}
