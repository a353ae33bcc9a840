package product.clicklabs.bistrocustomerapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import stub.device.MediaProvider;
import stub.server.StubServer;

import static org.junit.Assert.fail;

/**
 * Starts the stand-in server for each test and gives the helpers the tests share: waiting for
 * the app's network answers, the hub's focus signal, dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The customer the seed data holds near the outlets. */
    public static final double LAT = 30.7333, LNG = 76.7794;

    protected StubServer server;

    @Before
    public void startServer() {
        // The app builds its REST client once per process, so every test of a run keeps the port
        // the first one was given.
        server = StubServer.start(Integer.getInteger("stub.port", 0));
        System.setProperty("stub.port", "" + server.port());
        System.setProperty("bistro.base_url", server.baseUrl());
        System.setProperty("bistro.chart_url", server.baseUrl() + "/chart");
        setLocation(LAT, LNG);
        // Frames come at a device's pace, so a screen that lays itself out again on every frame
        // does not keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // An installed app is signed; the host's package has no signature of its own.
        Shadows.shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
                .signatures = new Signature[]{new Signature("3082")};
        // A phone with a camera, mounted storage and its media provider.
        Shadows.shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void setLocation(double lat, double lng) {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Shadows.shadowOf(manager).simulateLocation(location);
    }

    /** Runs the main looper (advancing its clock) until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception ignored) {
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }

    protected static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity the given one started, or null. */
    protected static Intent nextStarted(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller.setup();
        idle(50);
        controller.windowFocusChanged(true);
        return controller;
    }

    protected static <T extends Activity> ActivityController<T> launch(Intent intent, Class<T> type) {
        return launch(type, intent);
    }

    /** Text of the latest custom message dialog (ApiCalls.dialogPopup), or "" when none shows. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        View message = dialog.findViewById(R.id.textMessage);
        return message instanceof TextView ? ((TextView) message).getText().toString() : "";
    }
}
