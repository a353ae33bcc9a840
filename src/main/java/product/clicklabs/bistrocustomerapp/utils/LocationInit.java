/*
 * Offers to open the system location settings when neither GPS nor network location is on, and
 * reports the user's choice to the activity through reflection. Nothing is shown when either
 * provider is already enabled.
 */
package product.clicklabs.bistrocustomerapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import java.lang.reflect.Method;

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
        // Not cancelable, so back or an outside touch cannot dismiss the dialog without a button
        // choice.
        new AlertDialog.Builder(activity)
                .setTitle("Location Settings")
                .setMessage("Location is not enabled. Do you want to turn it on?")
                .setCancelable(false)
                .setPositiveButton("Turn on", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        // RESULT_OK goes out right after the settings screen is started, before
                        // the user has changed anything there, so it tells only that they agreed.
                        answer(activity, Activity.RESULT_OK);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(activity, Activity.RESULT_CANCELED);
                    }
                })
                .show();
    }

    /** Hands the answer to the activity's onActivityResult, which activities keep protected. */
    private static void answer(Activity activity, int code) {
        try {
            // Looking the method up on Activity itself still finds it when a subclass overrides
            // it, and invoke dispatches to that override; setAccessible is needed because the
            // method is protected.
            Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onResult.setAccessible(true);
            onResult.invoke(activity, REQUEST_LOCATION, code, new Intent());
        } catch (Exception e) {
            // Failures are only printed, so the activity then gets no answer.
            e.printStackTrace();
        }
    }
}
