/*
 * Robolectric tests of the hub's social sections: the near-me and friends feeds, the leaderboard
 * tabs, the Facebook-linked friends list, invites and an expired session. Unlike the rewards
 * tests, home() here logs in without logging out first. It also replaces the image loader with one
 * that fetches only from the local server and keeps the hub's controller in a static field. Lists
 * are reached through fragments in the support FragmentManager. Rows are taken from the laid-out
 * list after setSelection rather than bound from the adapter, so scrolling and pull-to-refresh are
 * driven by synthesized touch events. Two tests end by stopping the server to check that a failed
 * reload leaves no old rows.
 */
package product.clicklabs.bistrocustomerapp;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.InviteFriends;
import product.clicklabs.bistrocustomerapp.activities.LoginActivity;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.enums.ScreenOpen;
import product.clicklabs.bistrocustomerapp.enums.SocialFeedType;
import product.clicklabs.bistrocustomerapp.fragments.FriendsFeedFragment;
import product.clicklabs.bistrocustomerapp.fragments.LocationFragment;
import product.clicklabs.bistrocustomerapp.fragments.LeaderboardFragment;
import product.clicklabs.bistrocustomerapp.fragments.SocialFeedFragment;
import product.clicklabs.bistrocustomerapp.model.FriendFollow;
import product.clicklabs.bistrocustomerapp.model.FriendInvite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SocialTest extends AppTest {

    /** Logs asha in through the login screen and opens the hub. */
    static HomeActivity home() {
        // A plain Intent is enough to launch the login screen under Robolectric.
        LoginActivity login = launch(LoginActivity.class, new Intent()).get();
        EditText email = (EditText) login.findViewById(R.id.emailEt);
        email.setText("asha@example.com");
        ((EditText) login.findViewById(R.id.passwordEt)).setText("asha123");
        // Focus is placed on the e-mail field by hand before the login tap.
        Shadows.shadowOf(login).setCurrentFocus(email);
        login.findViewById(R.id.loginBtn).performClick();
        // Login counts as done once the loading dialog is gone and Data holds a non-empty access
        // token.
        waitFor("login", () -> !Data.isDialogShowing() && Data.appAccessToken.length() > 0);
        // Pictures come from the stand-in server only: the Facebook picture addresses the app builds are not fetched.
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context()).imageDownloader(new BaseImageDownloader(context()) {
            @Override
            public InputStream getStream(String uri, Object extra) throws IOException {
                // Any URI off the loopback server fails with IOException, so those pictures are
                // never fetched and never shown.
                if (!uri.contains("//127.0.0.1:")) throw new IOException("not on this machine: " + uri);
                return super.getStream(uri, extra);
            }
        }).build());
        hub = launch(HomeActivity.class, new Intent());
        // The hub fetches offers on launch. Tests begin only once that loading dialog has closed.
        waitFor("offers", () -> !Data.isDialogShowing());
        return hub.get();
    }

    /**
     * Static so the static home() can set it. Each call replaces the controller from the previous
     * call.
     */
    static ActivityController<HomeActivity> hub;

    /**
     * Returns the first fragment of exactly this class (subclasses do not match), or null. Null
     * slots from getFragments are skipped.
     */
    static <T extends Fragment> T fragment(HomeActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getClass() == type) return type.cast(f);
        }
        return null;
    }

    /** The feed's list once it shows the given number of rows. */
    static ListView feed(HomeActivity home, Class<? extends Fragment> type, int rows) {
        ListView[] list = new ListView[1];
        // The count is rows + 4. The list has four positions besides the feed items, two of them
        // before the first item, so item i sits at position i + 2.
        waitFor(type.getSimpleName(), () -> !Data.isDialogShowing() && (list[0] = ((PullToRefreshListView) fragment(home, type)
                .getView().findViewById(R.id.friendsFeedList)).getRefreshableView()).getCount() == rows + 4);
        return list[0];
    }

    static View row(ListView list, int position) {
        // setSelection scrolls the position into view and idle lets layout run. getChildAt is then
        // indexed from the first visible position, so the row is a real child of the list.
        list.setSelection(position);
        idle(100);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger drag by dy pixels: up (< 0) scrolls the list on, down (> 0) at the top pulls to refresh. */
    static void drag(View view, int dy) {
        touch(view, dy);
        idle(100);
    }

    /** A finger's drag by dy, with nothing run after it. */
    static void touch(View view, int dy) {
        long t = SystemClock.uptimeMillis();
        // An upward drag starts three quarters of the way down so it has room to travel. A
        // downward pull starts 10 px from the top, like a pull-to-refresh gesture.
        int x = view.getWidth() / 2, y = dy < 0 ? view.getHeight() * 3 / 4 : 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty MOVE events, 10 ms apart, spread dy evenly. With dy = 300, each step adds 15 px,
        // and UP follows at 220 ms at the full offset.
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** A pull to reload: until the reload is done, the list counts the rows its adapter holds. */
    static void reload(PullToRefreshListView pull, ListView list, Callable<Boolean> done) {
        // Scrolls to the top first, so the pull counts as a refresh of the list's head.
        row(list, 0);
        touch(pull, 300);
        waitFor("the reload", () -> {
            // On every poll during the reload, the list's count must equal its adapter's count.
            // The list must never show a stale count while the adapter changes.
            assertEquals(list.getAdapter().getCount(), list.getCount());
            return done.call();
        });
    }

    @Test
    public void nearMeFeedPagesRefreshesAndOpensOutletOrRewards() {
        HomeActivity home = home();
        home.findViewById(R.id.sectionFeed).performClick();
        // The first page of the near-me feed holds ten items.
        ListView list = feed(home, SocialFeedFragment.class, 10);
        PullToRefreshListView feed = (PullToRefreshListView) list.getParent().getParent();
        assertEquals(ScreenOpen.feed, HomeActivity.screenOpen);
        // newest first: asha's recharge of half a day ago
        assertEquals("Asha Verma", text(row(list, 2), R.id.userName));
        assertEquals("Mobile Recharge", text(row(list, 2), R.id.brandName));

        // Brings position 4 into view, then an upward drag of 1000 px reaches the end of the list.
        // That loads a second page of two more items.
        row(list, 4);
        drag(feed, -1000);
        waitFor("next page", () -> list.getCount() == 12 + 4 && !Data.isDialogShowing());

        // A pull to refresh goes back to the first page of ten items.
        reload(feed, list, () -> list.getCount() == 10 + 4 && !Data.isDialogShowing());

        int reward = 0;
        while (Data.nearMeSocialFeedsAL.get(reward).feedType != SocialFeedType.RECHARGE) reward++;
        row(list, reward + 2).performClick();
        waitFor("rewards", () -> HomeActivity.RewardsDataFetched);
        // Robolectric sends no focus change here, so the hub's onWindowFocusChanged is called by
        // hand before the section state is checked.
        home.onWindowFocusChanged(true);
        assertEquals(ScreenOpen.reward, HomeActivity.screenOpen);

        home.findViewById(R.id.sectionFeed).performClick();
        idle(400);
        int offer = 0;
        while (Data.nearMeSocialFeedsAL.get(offer).feedType != SocialFeedType.OFFER_REDEMPTION) offer++;
        // The brand of the first offer-redemption item. The outlet screen must show this brand
        // after the tap.
        String brand = Data.nearMeSocialFeedsAL.get(offer).brandName;
        row(list, offer + 2).performClick();
        waitFor("outlet", () -> HomeActivity.locationDataFetched && !Data.isDialogShowing());
        idle(300);
        home.onWindowFocusChanged(true);
        assertEquals(brand, text(fragment(home, LocationFragment.class).getView(), R.id.brandName));
        // Back from the outlet returns to the feed, after which the feed pager must be visible
        // again.
        home.findViewById(R.id.back).performClick();
        waitFor("back to the feed", () -> HomeActivity.FeedResultsFetched);
        home.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, home.findViewById(R.id.feedPager).getVisibility());
        // Stops the server, so this call must stay last in the test.
        failedReloadLeavesNoRow(feed, list);
    }

    @Test
    public void friendsFeedShowsWhatFollowedPeopleDid() {
        HomeActivity home = home();
        home.findViewById(R.id.sectionFeed).performClick();
        // tab1 switches to the friends feed.
        home.findViewById(R.id.tab1).performClick();
        // Ravi's and Neha's redemptions, check-ins and rewards; none of Asha's own
        ListView list = feed(home, FriendsFeedFragment.class, 6);
        assertEquals("Ravi Kumar", text(row(list, 2), R.id.userName));
        // Positions 2 to 7 hold the six feed items. None of them may belong to the logged-in
        // customer.
        for (int i = 2; i < 8; i++) assertTrue(!"Asha Verma".equals(text(row(list, i), R.id.userName)));
    }

    /**
     * All three tabs use LeaderboardFragment, so the board is found by its mode field (0 to 2)
     * rather than by class. Returns null while that tab's fragment is not attached.
     */
    static ListView board(HomeActivity home, int mode) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof LeaderboardFragment && ((LeaderboardFragment) f).mode == mode) return (ListView) f.getView().findViewById(R.id.leaderboardList);
        }
        return null;
    }

    @Test
    public void leaderboardListsFriendsBrandsAndLocals() {
        HomeActivity home = home();
        home.findViewById(R.id.sectionLeaderboard).performClick();
        ArrayList<String> names = new ArrayList<>();
        for (int mode = 0; mode < 3; mode++) {
            // tab0 to tab2 select modes 0 to 2 in turn.
            home.findViewById(new int[]{R.id.tab0, R.id.tab1, R.id.tab2}[mode]).performClick();
            final int m = mode;
            waitFor("leaderboard " + mode, () -> !Data.isDialogShowing() && board(home, m).getCount() > 0);
            ListView list = board(home, mode);
            String all = "";
            // Each name is followed by a semicolon, so splitting on ; later gives one entry per
            // row.
            for (int i = 0; i < list.getCount(); i++) all += text(row(list, i), R.id.userName) + ";";
            names.add(all);
            // Every board ranks its first row 1.
            assertEquals("1", text(row(list, 0), R.id.rank));
        }
        // friends: Asha and those she follows; local adds Karan (Mohali); brands: outlets
        assertEquals(3, names.get(0).split(";").length);
        assertTrue(names.get(0).contains("Ravi Kumar") && !names.get(0).contains("Karan"));
        assertTrue(names.get(2).contains("Karan Mehta") && names.get(2).contains("Asha Verma"));
        // Mode 1 lists outlets by brand and place rather than people.
        assertTrue(names.get(1).contains("Green Leaf Cafe, Sector 17 Plaza"));
    }

    /** The device's contacts, as the ContactsContract e-mail rows the app reads. */
    public static class Contacts extends ContentProvider {
        /**
         * Static list shared by insert and query, so e-mails inserted before the app queries
         * appear in its cursor. Entries last as long as the class stays loaded.
         */
        static final ArrayList<String> emails = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are whatever projection the app asks for. Each row holds one
            // value, so any projection other than exactly one column makes addRow throw
            // IllegalArgumentException.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String email : emails) cursor.addRow(new Object[]{email});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Stores the DATA value of the inserted row and returns the given URI unchanged.
            emails.add(values.getAsString(ContactsContract.CommonDataKinds.Email.DATA));
            return uri;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void friendsConnectFacebookFollowInviteAndPage() {
        // Registers Contacts under the ContactsContract authority, so the app's contact e-mail
        // queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Eight contact e-mails: the first belongs to a registered user who can be followed, and
        // the other seven can only be invited.
        for (String email : new String[]{"karan@example.com", "pal1@mail.example", "pal2@mail.example", "pal3@mail.example",
                "pal4@mail.example", "pal5@mail.example", "pal6@mail.example", "pal7@mail.example"}) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.CommonDataKinds.Email.DATA, email);
            context().getContentResolver().insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, values);
        }
        HomeActivity home = home();
        home.findViewById(R.id.sectionFriends).performClick();
        idle(100);
        // Opening Friends first asks for Facebook login, and OK goes ahead.
        assertEquals("Friends requires Facebook login. Continue?", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // Karan, Ravi and Neha to follow, two Facebook friends and the other contacts to invite: 12
        waitFor("friends", () -> !Data.isDialogShowing() && Data.friends.size() == 10);
        PullToRefreshListView friends = (PullToRefreshListView) home.findViewById(R.id.friendsFollowList);
        ListView list = friends.getRefreshableView();
        // The first person to follow is at position 2, which is index 0 of Data.friends.
        assertEquals("Karan Mehta", text(row(list, 2), R.id.userName));

        // Follow sets status to 1. After a reload the server still reports 1, and a second tap
        // sets it back to 0.
        row(list, 2).findViewById(R.id.follow).performClick();
        waitFor("followed", () -> !Data.isDialogShowing() && ((FriendFollow) Data.friends.get(0)).status == 1);
        // Lets the follow's UI work finish before the reload gesture starts.
        idle(400);
        reload(friends, list, () -> !Data.isDialogShowing() && Data.friends.size() == 10);
        assertEquals(1, ((FriendFollow) Data.friends.get(0)).status);
        row(list, 2).findViewById(R.id.follow).performClick();
        waitFor("unfollowed", () -> !Data.isDialogShowing() && ((FriendFollow) Data.friends.get(0)).status == 0);
        idle(400);

        // fb ends at the first FriendInvite with flag 0, which opens a Facebook request. mail ends
        // at the first FriendInvite with any other flag, which opens an e-mail chooser. Each loop
        // throws IndexOutOfBoundsException if no such entry exists.
        int fb = 0, mail = 0;
        while (!(Data.friends.get(fb) instanceof FriendInvite) || ((FriendInvite) Data.friends.get(fb)).flag != 0) fb++;
        while (!(Data.friends.get(mail) instanceof FriendInvite) || ((FriendInvite) Data.friends.get(mail)).flag == 0) mail++;
        row(list, fb + 2).findViewById(R.id.follow).performClick();
        // The app request dialog must be showing, and its Send control is found by its text.
        Dialog request = ShadowDialog.getLatestDialog();
        assertTrue(request.isShowing());
        views(request, "Send").get(0).performClick();
        assertEquals("App Request sent.", dialogMessage());
        idle(400);

        row(list, mail + 2).findViewById(R.id.follow).performClick();
        // The mail invite starts a chooser. Its EXTRA_INTENT is an ACTION_SEND addressed first to
        // that contact's e-mail.
        Intent chooser = nextStarted(home);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(((FriendInvite) Data.friends.get(mail)).email, send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        idle(400);

        // Binds positions 1 to 11 one at a time from the top, stopping early once a loading dialog
        // shows that the next page is being fetched.
        for (int i = 1; i < 12 && !Data.isDialogShowing(); i++) row(list, i);
        // The second page takes the list from 10 to 12 entries.
        waitFor("next page", () -> !Data.isDialogShowing() && Data.friends.size() == 12);
        failedReloadLeavesNoRow(friends, list);
    }

    /** A pull to reload while the server is down leaves no row from before to tap. */
    void failedReloadLeavesNoRow(PullToRefreshListView pull, ListView list) {
        // The server stays stopped for the rest of the test, so callers run this last.
        server.stop();
        // Scrolls to the top so the pull counts as a refresh.
        row(list, 0);
        drag(pull, 300);
        waitFor("the failed reload", () -> !Data.isDialogShowing());
        idle(100);
        // Rows still shown after the failed reload must have no userName view, so no data row from
        // before is left to tap.
        for (int i = 0; i < list.getChildCount(); i++) assertNull(list.getChildAt(i).findViewById(R.id.userName));
    }

    /** The views of a dialog that show the given text. */
    static ArrayList<View> views(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // With FIND_VIEWS_WITH_TEXT, a view matches when its text contains the given text,
        // ignoring case, so a longer label also counts.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    @Test
    public void inviteFriendsSharesTheReferralCode() {
        HomeActivity home = home();
        home.findViewById(R.id.sectionInvite).performClick();
        // The invite section starts InviteFriends, launched by hand from the recorded intent.
        InviteFriends invite = launch(InviteFriends.class, nextStarted(home)).get();
        // The referral code appears both in the invite text and in its own field, and the reward
        // text begins with 50 credits.
        assertTrue(text(invite.getWindow().getDecorView(), R.id.inviteText).contains("ASHA01"));
        assertEquals("ASHA01", text(invite.getWindow().getDecorView(), R.id.referralCode));
        assertTrue(text(invite.getWindow().getDecorView(), R.id.referPoints).startsWith("50 credits"));

        invite.findViewById(R.id.shareBtn).performClick();
        // Share starts a chooser that wraps a send intent, whose text carries the referral code.
        Intent send = nextStarted(invite).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("ASHA01"));

        invite.findViewById(R.id.facebookBtn).performClick();
        idle(100);
        Dialog feed = ShadowDialog.getLatestDialog();
        // Exactly one view in the Facebook feed dialog shows the caption line.
        assertEquals(1, views(feed, "caption: Great offers near you").size());
        views(feed, "Post").get(0).performClick();
        assertEquals("Your invite has been posted on Facebook.", dialogMessage());
    }

    @Test
    public void expiredSessionOnLeaderboardLogsOut() {
        HomeActivity home = home();
        // Overwrites the stored access token in MyPref, so the leaderboard request carries a token
        // the server does not accept.
        context().getSharedPreferences("MyPref", 0).edit().putString("app_access_token", "expired").commit();
        home.findViewById(R.id.sectionLeaderboard).performClick();
        Intent[] next = new Intent[1];
        // The hub must start the login screen and be finishing.
        waitFor("logout", () -> (next[0] = nextStarted(home)) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
