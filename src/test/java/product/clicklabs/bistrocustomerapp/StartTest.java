package product.clicklabs.bistrocustomerapp;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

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
}
