/*
 * Shows a one-time "rate us" dialog over the given activity and records in the private "apprater"
 * preferences that it was answered. app_launched returns at once when "dontshowagain" is set and
 * force is false. Otherwise it fills the shared message dialog and wires two buttons, and both
 * buttons set the flag before dismissing.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import product.clicklabs.bistrocustomerapp.R;
import rmn.androidscreenlibrary.ASSL;

/**
 * Asks the customer to rate the app. Either answer is remembered in the "apprater" preferences, so
 * the prompt comes only once (unless force). "Rate" opens the app's store page, or its web page
 * when no store app is installed.
 */
public class AppRater {

    /**
     * context supplies the preferences and activity hosts the dialog and starts the store intent.
     * redeemCount only feeds the text: 1 gives "1 offer", while 0 or 2 give "0 offers" or "2
     * offers".
     */
    public static void app_launched(Context context, boolean force, final Activity activity, int redeemCount) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false) && !force) {
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        dialog.setContentView(R.layout.custom_message_dialog);
        new ASSL(activity, (FrameLayout) dialog.findViewById(R.id.rv), 1184, 720, true);
        ((TextView) dialog.findViewById(R.id.textHead)).setText("Rate us");
        ((TextView) dialog.findViewById(R.id.textMessage)).setText("You have redeemed " + redeemCount
                + (redeemCount == 1 ? " offer" : " offers") + " with us. If you enjoy the app, please take a moment to rate it.");
        Button rate = (Button) dialog.findViewById(R.id.btnOk);
        rate.setText("Rate");
        Button later = (Button) dialog.findViewById(R.id.btnCancel);
        later.setText("No, thanks");
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the flag is stored before the store opens and
                // this app may leave the foreground.
                prefs.edit().putBoolean("dontshowagain", true).commit();
                dialog.dismiss();
                // The market: URI needs an installed store app. Without one, startActivity throws
                // ActivityNotFoundException and the https store page for the same package name
                // opens instead.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
            }
        });
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining sets the same flag, so "No, thanks" ends the prompt just as rating
                // does.
                prefs.edit().putBoolean("dontshowagain", true).commit();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
