package product.clicklabs.bistrocustomerapp;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.LoginActivity;
import product.clicklabs.bistrocustomerapp.common.Data;

/** Logs a seed customer in through the login screen and opens a section of the hub. */
public abstract class RewardsTestBase extends AppTest {

    protected ActivityController<HomeActivity> hub;

    protected HomeActivity home(String email, String password, int section) {
        // A double-tap guard the last test left closed (its looper is gone) would swallow the taps.
        HomeActivity.singleOpen = false;
        // Each test begins where a session ended, as a 401 ends it: the app forgets what the last one fetched.
        ActivityController<LoginActivity> ended = launch(LoginActivity.class, new Intent(context(), LoginActivity.class));
        HomeActivity.logoutUser(ended.get());
        ActivityController<LoginActivity> login = launch(LoginActivity.class, nextStarted(ended.get()));
        ((EditText) login.get().findViewById(R.id.emailEt)).setText(email);
        ((EditText) login.get().findViewById(R.id.passwordEt)).setText(password);
        Shadows.shadowOf(login.get()).setCurrentFocus(login.get().findViewById(R.id.passwordEt));
        login.get().findViewById(R.id.loginBtn).performClick();
        waitFor("the login", () -> {
            login.windowFocusChanged(true);
            return nextStarted(login.get()) != null;
        });
        hub = launch(HomeActivity.class, new Intent(context(), HomeActivity.class));
        hub.get().findViewById(section).performClick();
        settle();
        return hub.get();
    }

    /** Waits for the loading dialog to go, then gives the hub its focus signal. */
    protected void settle() {
        waitFor("the server's answer", () -> !Data.isDialogShowing());
        idle(400);
        waitFor("the server's answer", () -> !Data.isDialogShowing());
        hub.windowFocusChanged(true);
        idle(100);
    }

    /** The inner list of a pull-to-refresh list of the hub. */
    protected ListView list(int id) {
        return ((PullToRefreshListView) hub.get().findViewById(id)).getRefreshableView();
    }

    /** A row of a list at a position of its adapter (headers not counted), bound afresh. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
    }

    protected static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the first view under root showing this text. */
    protected static boolean click(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (click(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
