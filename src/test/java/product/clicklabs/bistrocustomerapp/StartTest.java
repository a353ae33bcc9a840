/*
 * Robolectric tests of how the app starts. The splash screen, launched as the launcher would
 * launch it, hands over to the tutorial and finishes, and the tutorial's get-started button leads
 * to the login screen. With both location providers off, the splash first shows a dialog: its
 * negative button finishes the splash, and its positive one opens the location settings screen,
 * after which the tutorial still follows.
 */
package product.clicklabs.bistrocustomerapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import product.clicklabs.bistrocustomerapp.activities.LoginActivity;
import product.clicklabs.bistrocustomerapp.activities.SplashNewActivity;
import product.clicklabs.bistrocustomerapp.activities.TutorialScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void firstStartShowsTutorialThenLogin() {
        ActivityController<SplashNewActivity> splash = launch(SplashNewActivity.class,
                context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
        // A one-element array lets the lambda passed to waitFor keep the intent it polls for,
        // since a lambda may only capture effectively final locals.
        final Intent[] next = new Intent[1];
        waitFor("the tutorial", () -> (next[0] = nextStarted(splash.get())) != null);
        assertEquals(TutorialScreen.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        TutorialScreen tutorial = launch(TutorialScreen.class, next[0]).get();
        tutorial.findViewById(R.id.getStartedBtn).performClick();
        Intent login = nextStarted(tutorial);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        launch(LoginActivity.class, login);
    }

    @Test
    public void locationOffAsksToTurnItOn() {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // With both the GPS and network providers off, no location source is left, which is the
        // case where the splash asks for location.
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Intent start = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<SplashNewActivity> refused = launch(SplashNewActivity.class, start);
        // The latest dialog is the one this launch showed, and its negative button refuses the
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertTrue(refused.get().isFinishing());

        // A fresh splash, started with the same intent, shows its own dialog, so
        // getLatestAlertDialog now returns that one.
        ActivityController<SplashNewActivity> splash = launch(SplashNewActivity.class, start);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        // The settings screen is started first, so the tutorial is polled for only after it.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(splash.get()).getAction());
        final Intent[] next = new Intent[1];
        waitFor("the tutorial", () -> (next[0] = nextStarted(splash.get())) != null);
        assertEquals(TutorialScreen.class.getName(), next[0].getComponent().getClassName());
    }
}
