package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Where the splash, login and OTP screens land: opens the home hub.
 */
public class UpcomingScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
