package product.clicklabs.bistrocustomerapp;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.LoginActivity;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.enums.ScreenOpen;
import product.clicklabs.bistrocustomerapp.enums.SocialFeedType;
import product.clicklabs.bistrocustomerapp.fragments.FriendsFeedFragment;
import product.clicklabs.bistrocustomerapp.fragments.LocationFragment;
import product.clicklabs.bistrocustomerapp.fragments.SocialFeedFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SocialTest extends AppTest {

    /** Logs asha in through the login screen and opens the hub. */
    static HomeActivity home() {
        LoginActivity login = launch(LoginActivity.class, new Intent()).get();
        EditText email = (EditText) login.findViewById(R.id.emailEt);
        email.setText("asha@example.com");
        ((EditText) login.findViewById(R.id.passwordEt)).setText("asha123");
        org.robolectric.Shadows.shadowOf(login).setCurrentFocus(email);
        login.findViewById(R.id.loginBtn).performClick();
        waitFor("login", () -> !Data.isDialogShowing() && Data.appAccessToken.length() > 0);
        HomeActivity home = launch(HomeActivity.class, new Intent()).get();
        waitFor("offers", () -> !Data.isDialogShowing());
        return home;
    }

    static <T extends Fragment> T fragment(HomeActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getClass() == type) return type.cast(f);
        }
        return null;
    }

    static View row(ListView list, int position) {
        list.setSelection(position);
        idle(100);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger drag by dy pixels: up (< 0) scrolls the list on, down (> 0) at the top pulls to refresh. */
    static void drag(View view, int dy) {
        long t = SystemClock.uptimeMillis();
        int x = view.getWidth() / 2, y = dy < 0 ? view.getHeight() * 3 / 4 : 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle(100);
    }

    @Test
    public void nearMeFeedPagesRefreshesAndOpensOutletOrRewards() {
        HomeActivity home = home();
        home.findViewById(R.id.sectionFeed).performClick();
        waitFor("near-me feed", () -> !Data.isDialogShowing() && Data.nearMeSocialFeedsAL.size() == 10);
        assertEquals(ScreenOpen.feed, HomeActivity.screenOpen);
        PullToRefreshListView feed = (PullToRefreshListView) fragment(home, SocialFeedFragment.class).getView().findViewById(R.id.friendsFeedList);
        ListView list = feed.getRefreshableView();
        // newest first: asha's recharge of half a day ago
        View first = row(list, 2);
        assertEquals("Asha Verma", text(first, R.id.userName));
        assertEquals("Mobile Recharge", text(first, R.id.brandName));

        row(list, 4);
        System.out.println("DBG before " + list.getFirstVisiblePosition() + ".." + list.getLastVisiblePosition() + " of " + list.getCount());
        drag(feed, -1000);
        System.out.println("DBG after " + list.getFirstVisiblePosition() + ".." + list.getLastVisiblePosition() + " of " + list.getCount() + " size=" + Data.nearMeSocialFeedsAL.size());
        waitFor("next page", () -> Data.nearMeSocialFeedsAL.size() == 12 && !Data.isDialogShowing());

        row(list, 0);
        drag(feed, 300);
        waitFor("reload", () -> Data.nearMeSocialFeedsAL.size() == 10 && !Data.isDialogShowing());

        int offer = 0;
        while (Data.nearMeSocialFeedsAL.get(offer).feedType != SocialFeedType.OFFER_REDEMPTION) offer++;
        String brand = Data.nearMeSocialFeedsAL.get(offer).brandName;
        row(list, offer + 2).performClick();
        waitFor("outlet", () -> HomeActivity.locationDataFetched && !Data.isDialogShowing());
        home.onWindowFocusChanged(true);
        assertTrue(fragment(home, LocationFragment.class).isAdded());
        assertEquals(brand, ((TextView) home.findViewById(R.id.brandName)).getText().toString());
        home.findViewById(R.id.back).performClick();
        waitFor("back to the feed", () -> HomeActivity.FeedResultsFetched);
        home.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, home.findViewById(R.id.feedPager).getVisibility());

        waitFor("feed again", () -> !Data.isDialogShowing() && Data.nearMeSocialFeedsAL.size() > 0);
        int reward = 0;
        while (Data.nearMeSocialFeedsAL.get(reward).feedType != SocialFeedType.RECHARGE) reward++;
        idle(400);
        row(list, reward + 2).performClick();
        waitFor("rewards", () -> HomeActivity.RewardsDataFetched);
        home.onWindowFocusChanged(true);
        assertEquals(ScreenOpen.reward, HomeActivity.screenOpen);
    }
}
