package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.content.Context;

public class AppRater {

    public static void app_launched(Context context, boolean force, Activity activity, int redeemCount) {
    }
}
