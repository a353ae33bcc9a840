/*
 * Returns a device identifier: the telephony device ID, or Build.SERIAL when that is null or
 * empty, or the string "not_found" if any step throws, for example when the context is null.
 */
package product.clicklabs.bistrocustomerapp.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceUniqueID {

    public static String getUniqueId(Context context) {
        String deviceId;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
            Log.e("imei", "=" + deviceId);
            if (deviceId == null || deviceId.isEmpty()) {

                deviceId = Build.SERIAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
            deviceId = "not_found";
        }
        return deviceId;
    }
}
