/*
 * Runs a live camera preview on a SurfaceView and captures one still image, passing it on through
 * static fields. The camera is opened in onResume and released in onPause, and the surface
 * callbacks start or stop the preview whenever a camera is held. An orientation listener keeps
 * deviceAngle current. On capture the picture bytes are decoded into imgbitmap, imageType and
 * currentAngle are set, and PhotoPreviewActivity starts before this activity finishes.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

import product.clicklabs.bistrocustomerapp.R;

/**
 * Shows the device camera's preview and takes a picture; the shot is left in imgbitmap (with the
 * device's angle at that moment in currentAngle) for PhotoPreviewActivity, which it then opens.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Read by PhotoPreviewActivity after a capture; it keeps the last shot until the next capture
     * replaces it.
     */
    public static Bitmap imgbitmap;
    /** 0: a camera shot, which PhotoPreviewActivity turns upright. */
    public static int imageType = 0;
    /** The device's orientation in degrees when the picture was taken. */
    public static int currentAngle = 0;

    Camera camera;
    SurfaceHolder holder;
    OrientationEventListener orientationListener;
    /**
     * Latest orientation in degrees from the listener, starting at 0; it keeps its last value when
     * the sensor reports unknown.
     */
    int deviceAngle = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);

        holder = ((SurfaceView) findViewById(R.id.cameraPreview)).getHolder();
        holder.addCallback(this);

        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN) {
                    deviceAngle = orientation;
                }
            }
        };

        Button captureBtn = (Button) findViewById(R.id.captureBtn);
        captureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // camera is null when Camera.open failed in onResume or after onPause released it,
                // and then a tap does nothing.
                if (camera != null) {
                    camera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            imgbitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            imageType = 0;
                            // The angle is taken when the picture arrives, not when the button was
                            // tapped.
                            currentAngle = deviceAngle;
                            startActivity(new Intent(CameraActivity.this, PhotoPreviewActivity.class));
                            finish();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        orientationListener.enable();
        try {
            // Camera.open throws RuntimeException when the camera is busy or unavailable; the
            // catch leaves camera null and the preview blank.
            camera = Camera.open();
            // A surface that outlived the pause gets no new surfaceCreated call, so the preview is
            // started here. On the first resume the surface is not yet valid, and the callback
            // starts the preview later.
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                surfaceCreated(holder);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        orientationListener.disable();
        // The camera is released on every pause. Resetting it to null lets the capture button and
        // surface callbacks see that no camera is held.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
