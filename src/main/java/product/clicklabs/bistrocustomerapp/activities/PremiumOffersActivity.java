package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;

public class PremiumOffersActivity extends Activity {
}
