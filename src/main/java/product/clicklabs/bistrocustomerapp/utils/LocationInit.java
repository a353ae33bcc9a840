package product.clicklabs.bistrocustomerapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public class LocationInit {

    public static final int REQUEST_LOCATION = 1000;

    /**
     * Asks to turn location on when it is off; the answer reaches the activity's onActivityResult
     * with request code 1000 (RESULT_CANCELED when refused).
     */
    public static void showLocationAlertDialog(final Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        final PendingIntent result = activity.createPendingResult(REQUEST_LOCATION, new Intent(), 0);
        new AlertDialog.Builder(activity)
                .setTitle("Location Settings")
                .setMessage("Location is not enabled. Do you want to turn it on?")
                .setCancelable(false)
                .setPositiveButton("Turn on", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        send(result, Activity.RESULT_OK);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(result, Activity.RESULT_CANCELED);
                    }
                })
                .show();
    }

    private static void send(PendingIntent result, int code) {
        try {
            result.send(code);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
