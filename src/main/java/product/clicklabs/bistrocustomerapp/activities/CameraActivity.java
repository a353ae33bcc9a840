package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.graphics.Bitmap;

public class CameraActivity extends Activity {

    public static Bitmap imgbitmap;
    public static int imageType = 0;
    public static int currentAngle = 0;
}
