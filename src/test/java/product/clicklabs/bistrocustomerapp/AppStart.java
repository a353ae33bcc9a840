/*
 * Walks the app's first start screen by screen. It launches the activity the launcher intent
 * names, then waits for the current screen to start another and launches that by class name. show
 * idles the looper, prints each visible text and writes a PNG named after the activity class. The
 * walk ends at the first screen without getStartedBtn; on a screen that has one, the button is
 * clicked to move on.
 */
package product.clicklabs.bistrocustomerapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import product.clicklabs.bistrocustomerapp.activities.SplashNewActivity;

/**
 * The README's start command: launches the app from its manifest's launcher entry against the
 * stand-in server and walks the first start (splash, tutorial, login), printing what each screen
 * shows and saving a screenshot of each under target/screens/. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h592dp-xhdpi")
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity screen = launch(SplashNewActivity.class, launcher).get();
        show(screen);
        while (true) {
            final Activity current = screen;
            final Intent[] next = new Intent[1];
            // A screen that starts nothing within waitFor's limit fails the run here.
            waitFor("the next screen", () -> (next[0] = nextStarted(current)) != null);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
            screen = launch(type, next[0]).get();
            show(screen);
            View getStarted = screen.findViewById(R.id.getStartedBtn);
            if (getStarted == null) {
                break;
            }
            getStarted.performClick();
        }
    }

    static void show(Activity activity) throws Exception {
        // Half a second of looper time lets the screen finish loading before it is printed and
        // drawn.
        idle(500);
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name);
        print(activity.getWindow().getDecorView());
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the class's screen qualifiers
        // determine.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: target/screens/" + name + ".png");
    }

    static void print(View view) {
        // An invisible view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint in brackets; other empty or blank texts print
            // nothing, and line breaks become spaces.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (shown.trim().length() > 0) {
                System.out.println("   " + view.getClass().getSimpleName() + ": " + shown.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
