// Stand-in for eu.janmuller.android.simplecropimage.CropImage (an image-crop screen no registry serves): crops the centre of the picture at "image-path" to aspectX:aspectY, writes it back there as JPEG and returns RESULT_OK with "image-path".
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

	public static final String IMAGE_PATH = "image-path";
	public static final String SCALE = "scale";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";
	public static final String OUTPUT_X = "outputX";
	public static final String OUTPUT_Y = "outputY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String path = intent.getStringExtra(IMAGE_PATH);
		int aspectX = intent.getIntExtra(ASPECT_X, 0);
		int aspectY = intent.getIntExtra(ASPECT_Y, 0);
		int outputX = intent.getIntExtra(OUTPUT_X, 0);
		int outputY = intent.getIntExtra(OUTPUT_Y, 0);
		boolean scale = intent.getBooleanExtra(SCALE, true);

		Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		if (aspectX <= 0 || aspectY <= 0) {
			aspectX = outputX;
			aspectY = outputY;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		if (aspectX > 0 && aspectY > 0) {
			if ((long) width * aspectY > (long) height * aspectX) {
				width = (int) ((long) height * aspectX / aspectY);
			} else {
				height = (int) ((long) width * aspectY / aspectX);
			}
		}
		Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2,
				Math.max(1, width), Math.max(1, height));
		if (scale && outputX > 0 && outputY > 0) {
			cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
		}

		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("CropImage", "cannot write " + path, e);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
		finish();
	}
}
