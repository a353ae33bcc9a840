// Stand-in for the phone's camera (android.hardware.Camera) under Robolectric, registered in
// robolectric.properties: takePicture hands the JPEG callback a frame it draws at the picture size
// of its parameters, a blue sky over a green lawn as the back camera of a phone held upright sees
// it: its sensor is mounted a quarter turn round, so the sky is on the frame's left.
package stub.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        if (jpeg == null) {
            return;
        }
        Camera.Size size = getParameters().getPictureSize();
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(70, 140, 230));
        Paint lawn = new Paint();
        lawn.setColor(Color.rgb(60, 170, 60));
        canvas.drawRect(size.width / 2, 0, size.width, size.height, lawn);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
