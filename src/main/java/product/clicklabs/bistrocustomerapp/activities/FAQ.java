package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;

public class FAQ extends Activity {
}
