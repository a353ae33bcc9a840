/*
 * Shows a bitmap captured by CameraActivity, read from its static fields, in an ImageView. When
 * CameraActivity.imageType is 0, onCreate starts RotateImgAsync instead of showing the bitmap
 * directly. The task writes the bitmap to a JPEG file and reads that file's EXIF orientation. It
 * then rotates the bitmap twice: first by the EXIF angle, then by the camera angle rounded to a
 * quarter turn and adjusted for display rotation and camera presence. The result is set on the
 * view in onPostExecute, on the UI thread.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import product.clicklabs.bistrocustomerapp.R;

public class PhotoPreviewActivity extends Activity{

    ImageView previewImg;
    File photoFile;
    Bitmap imgbitmap;
    String path;
    Matrix matrix;
    /**
     * Static, so every instance shares one value; onCreate sets it before the task reads it in
     * doInBackground.
     */
    private static int rotation  ;
    ExifInterface exif ;
    int orientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.photo_preview_activity);

        previewImg = (ImageView) findViewById(R.id.previewImg);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Captured here, before the task starts, because doInBackground compares it with
        // Surface.ROTATION_270.
        rotation = windowManager.getDefaultDisplay().getRotation();
        imgbitmap = CameraActivity.imgbitmap;

        if(CameraActivity.imageType == 0) {
            new RotateImgAsync().execute();
        }
        else{
            previewImg.setImageBitmap(imgbitmap);
        }
    }

    /**
     * Returns a new bitmap rotated by angle degrees, so width and height swap for 90 or 270; an
     * angle of 0 still goes through createBitmap.
     */
    private Bitmap rotate(Bitmap realImage, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(realImage, 0, 0,
                realImage.getWidth(), realImage.getHeight(),
                matrix, false);
    }

    class RotateImgAsync extends AsyncTask<String, Integer, String>{

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user cannot dismiss it before onPostExecute
            // does.
            progressDialog = ProgressDialog.show(PhotoPreviewActivity.this, "", "Loading...", true, false);

        }

        @Override
        protected String doInBackground(String... params) {
            try {

                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    // Uses external storage when it is mounted, else the app's files directory;
                    // each run overwrites the same file name.
                    photoFile = new File(Environment.getExternalStorageDirectory(), "/temp_photo.jpg");
                } else {
                    photoFile = new File(getFilesDir(), "/temp_photo.jpg");
                }
                FileOutputStream out = new FileOutputStream(photoFile);
                try {
                    // The file exists so that ExifInterface below has a JPEG to read an
                    // orientation tag from.
                    imgbitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // If the file cannot be read, this throws into the catch below and the bitmap
                // keeps its original orientation.
                ExifInterface exif = new ExifInterface(photoFile.toString());

                int angle = 0;

                // A missing orientation tag reads as 0, as newer platforms report it.
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    angle = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    angle = 270;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    angle = 180;
                } else if (orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                    // An undefined tag is treated like ROTATE_90; any other value, such as
                    // ORIENTATION_NORMAL, leaves angle at 0.
                    angle = 90;
                }

                imgbitmap = rotate(imgbitmap, angle);
                // round the camera's angle to the nearest multiple of 90
                angle = (CameraActivity.currentAngle / 90) * 90 + ((CameraActivity.currentAngle % 90) < 45 ? 0 : 90);
                // At Surface.ROTATION_270 the camera angle is reduced by 90.
                if (rotation == Surface.ROTATION_270) {
                    // Example: a currentAngle of 140 rounds to 90 + 90 = 180 above, and at
                    // ROTATION_270 this gives 90.
                    angle = angle - 90;
                }
                if (isDeviceSupportCamera() == false) {
                    // Without a camera feature the second turn is fixed at 180, replacing the
                    // computed angle.
                    angle = 180;
                }
                // Rotates the already EXIF-rotated bitmap, so the two angles add up; 90 followed
                // by 90 turns the image 180 in total.
                imgbitmap = rotate(imgbitmap, angle);
            }catch (Exception e){
                // keep the bitmap as far as it was rotated
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so dismissing the dialog and setting the image are both
            // allowed here.
            progressDialog.dismiss();
            try {
                previewImg.setImageBitmap(imgbitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isDeviceSupportCamera() {
        // Asks the package manager, through the application context, whether
        // PackageManager.FEATURE_CAMERA is present.
        if (getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }


}
