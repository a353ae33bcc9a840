/*
 * Checks the home hub after a login: the nearby, favourites and top-deals tabs, pull to refresh
 * after a location change, paging on scroll, and the search field and city search. It also checks
 * moving between sections and back. home clears static state the app keeps, logs in and opens
 * HomeActivity once the first lists have loaded. The other helpers reach a tab's fragment by its
 * pager tag and read rows through the list's adapter. Gestures are played by calling listeners the
 * lists hold in private fields.
 */
package product.clicklabs.bistrocustomerapp;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.LoginActivity;
import product.clicklabs.bistrocustomerapp.activities.UpcomingScreen;
import product.clicklabs.bistrocustomerapp.adapters.OfferAdapter;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.enums.ScreenOpen;
import product.clicklabs.bistrocustomerapp.fragments.LocationFragment;
import product.clicklabs.bistrocustomerapp.fragments.LocationbyOffersFragment;
import product.clicklabs.bistrocustomerapp.fragments.NearbyOffersFragment;
import product.clicklabs.bistrocustomerapp.model.NearbyOffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HubTest extends AppTest {

    /** Logs in through the login screen and opens the hub. */
    static ActivityController<HomeActivity> home(String email, String password) {
        // As in a new process: no location fetcher of the test before, no dialog left on its windows.
        Data.gps = null;
        ReflectionHelpers.setStaticField(Data.class, "progressDialog", null);
        ReflectionHelpers.setStaticField(OfferAdapter.class, "dialog", null);
        ReflectionHelpers.setStaticField(LocationFragment.class, "dialog", null);
        ReflectionHelpers.setStaticField(LocationFragment.class, "offerTermsAndConditions", null);
        HomeActivity.singleOpen = false;
        LoginActivity login = launch(LoginActivity.class, new Intent()).get();
        ((EditText) login.findViewById(R.id.emailEt)).setText(email);
        EditText passwordEt = (EditText) login.findViewById(R.id.passwordEt);
        passwordEt.setText(password);
        // The password field holds focus when the button is clicked, as right after typing it.
        Shadows.shadowOf(login).setCurrentFocus(passwordEt);
        login.findViewById(R.id.loginBtn).performClick();
        final Intent[] next = new Intent[1];
        waitFor("login", () -> {
            // Focus is handed back each round, as in AccountTest.next, but through the activity's
            // own callback since no controller is kept.
            login.onWindowFocusChanged(true);
            return (next[0] = nextStarted(login)) != null;
        });
        assertEquals(UpcomingScreen.class.getName(), next[0].getComponent().getClassName());
        // The hub is launched directly with an empty intent; the UpcomingScreen intent is only
        // checked.
        ActivityController<HomeActivity> home = launch(HomeActivity.class, new Intent());
        // The favourites tab loads beside the first one; its answer closes whatever dialog shows.
        waitFor("the first lists", () -> Data.favoriteFetched && !Data.isDialogShowing());
        return home;
    }

    static ActivityController<HomeActivity> home() {
        return home("asha@example.com", "asha123");
    }

    /** Lets the loading dialog go and gives the hub its focus back, as the device does. */
    static void settle(HomeActivity home) {
        idle(400);
        waitFor("the loading dialog to close", () -> !Data.isDialogShowing());
        home.onWindowFocusChanged(true);
    }

    static NearbyOffersFragment tab(HomeActivity home, int tab) {
        // FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>; the
        // lookup gives null while that page has not been created.
        return (NearbyOffersFragment) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.offersPager + ":" + tab);
    }

    /** The list of offers tab i (0 nearby, 1 favourites, 2 top deals). */
    static ListView list(HomeActivity home, int tab) {
        // The pull-to-refresh wrapper's inner ListView holds the adapter and rows.
        return tab(home, tab).nearbyOffersList.getRefreshableView();
    }

    static int rows(ListView list) {
        // Headers and footers count in the adapter, so they are taken off: an adapter of 11 with
        // one footer gives 10 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Row n as the list's adapter draws it. */
    static View row(ListView list, int n) {
        // Lists fill from server answers, so this waits for row n to exist.
        waitFor("row " + n, () -> rows(list) > n);
        // A fresh row view is built with nothing to reuse, at the position shifted past the
        // headers; clicking it runs the row's own listeners.
        return list.getAdapter().getView(list.getHeaderViewsCount() + n, null, list);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void nearbyListRefreshesAndPages() {
        HomeActivity home = home().get();
        ListView list = list(home, 0);
        assertEquals("Asha Verma", HomeActivity.userName.getText().toString());
        assertEquals("Green Leaf Cafe", text(row(list, 0), R.id.brandName));
        // Distances are in metres from the location AppTest sets.
        assertEquals("97 m", text(row(list, 0), R.id.offerDistance));
        assertEquals(10, rows(list));

        // Back from an outlet, moved to Mohali and pulled down: the list comes again from the
        // server, nearest first.
        row(list, 0).performClick();
        settle(home);
        home.onBackPressed();
        settle(home);
        // A long idle lets the back navigation finish before the location moves.
        idle(1000);
        setLocation(30.7106, 76.7199);
        idle(100);
        // The pull gesture is replayed by calling the list's private refresh listener directly.
        PullToRefreshBase.OnRefreshListener<ListView> pull = ReflectionHelpers.getField(tab(home, 0).nearbyOffersList, "mOnRefreshListener");
        pull.onRefresh(tab(home, 0).nearbyOffersList);
        // The old first page also has 10 rows, so the wait needs the dialog closed too before the
        // first row is read.
        waitFor("the refreshed list", () -> !Data.isDialogShowing() && rows(list) == 10);
        assertEquals("Spice Route", text(row(list, 0), R.id.brandName));

        // Scrolled by touch to the end: the next page is added.
        scrollToEnd(list);
        // The second page adds two rows, 12 in all.
        waitFor("the second page", () -> rows(list) == 12);
        // Rows are told apart by their outlet, in a set too.
        NearbyOffer first = Data.nearbyOffers.get(0);
        // An offer built from the first row's location id and empty strings is found, so equality
        // and hashing follow the location id.
        assertTrue(new HashSet<>(Data.nearbyOffers).contains(new NearbyOffer(first.locationId, "", "", "", "", "", "", "", "")));
        assertFalse(first.equals(null));

        // Opened again, the hub shows the first page it keeps, not the page loaded last.
        HomeActivity again = launch(HomeActivity.class, new Intent()).get();
        // The new hub shows the refreshed first page: 10 rows, not the 12 shown before, with the
        // same first outlet.
        assertEquals(10, rows(list(again, 0)));
        assertEquals("Spice Route", text(row(list(again, 0), 0), R.id.brandName));
    }

    @Test
    public void favouritesTab() {
        // This account has no favourites.
        HomeActivity home = home("neha@example.com", "neha123").get();
        home.findViewById(R.id.tab1).performClick();
        ListView list = list(home, 1);
        waitFor("the empty favourites", () -> !Data.isDialogShowing() && Data.favoriteFetched);
        assertEquals(0, rows(list));
        // The empty message is found among the list's own views, and it is visible.
        assertEquals("No Favorite Locations added!", text(list, R.id.noEntriesTV));
        assertEquals(View.VISIBLE, list.findViewById(R.id.noEntriesTV).getVisibility());
    }

    @Test
    public void topDealsTab() {
        HomeActivity home = home().get();
        home.findViewById(R.id.tab2).performClick();
        // A short idle lets the pager settle on the third tab before its list is read.
        idle(100);
        ListView list = list(home, 2);
        // Most redeemed first.
        assertEquals("Medium pizza at the price of a small", text(row(list, 0), R.id.offerTitle));
        assertEquals(10, rows(list));
    }

    @Test
    public void searchFieldFiltersNearbyList() {
        HomeActivity home = home().get();
        ListView list = list(home, 0);
        // Waiting for row 9 makes sure all 10 rows are in before filtering.
        row(list, 9);
        ((EditText) home.findViewById(R.id.searchRes)).setText("pizza");
        // Filtering happens as the text changes, with no server answer to wait for: 4 of the 10
        // rows match.
        assertEquals(4, rows(list));
        // A pull then keeps the filtered rows and lets the spinner go.
        PullToRefreshListView nearby = tab(home, 0).nearbyOffersList;
        // The spinner is stopped before the listener runs; afterwards it stays off and the filter
        // still holds.
        nearby.setRefreshing(false);
        ReflectionHelpers.<PullToRefreshBase.OnRefreshListener<ListView>>getField(nearby, "mOnRefreshListener").onRefresh(nearby);
        assertFalse(nearby.isRefreshing());
        assertEquals(4, rows(list));
        for (int i = 0; i < 4; i++) {
            assertEquals("Pizza Corner", text(row(list, i), R.id.brandName));
        }
        ((EditText) home.findViewById(R.id.searchRes)).setText("");
        // Clearing the text brings back all 10 rows.
        assertEquals(10, rows(list));
    }

    @Test
    public void globalSearchByTextAndCity() {
        HomeActivity home = home().get();
        ((EditText) home.findViewById(R.id.searchRes)).setText("pizza");
        // Focusing the city field shows the cities list; item 1 is the city asserted next.
        home.findViewById(R.id.searchCity).requestFocus();
        ListView cities = (ListView) home.findViewById(R.id.citiesList);
        assertEquals(View.VISIBLE, cities.getVisibility());
        cities.performItemClick(null, 1, 1);
        assertEquals("Mohali", ((EditText) home.findViewById(R.id.searchCity)).getText().toString());
        home.findViewById(R.id.searchBtn).performClick();
        settle(home);
        // Text plus city gives one result, shown by a LocationbyOffersFragment in the container.
        assertEquals(1, rows(results(home)));
        assertEquals("Pizza Corner", text(row(results(home), 0), R.id.brandName));

        // A result opens its outlet; back from there returns to the results, then to the tabs.
        row(results(home), 0).performClick();
        settle(home);
        // The outlet screen replaces the results in the container; two backs return first to the
        // results, then to the tabs.
        assertEquals("Sector 70 Mohali", text(shown(home).getView(), R.id.brandAddress));
        home.onBackPressed();
        settle(home);
        assertEquals(1, rows(results(home)));
        home.onBackPressed();
        settle(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.offersPager).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.container).getVisibility());

        // Everything, a page at a time.
        ((EditText) home.findViewById(R.id.searchRes)).setText("");
        ((EditText) home.findViewById(R.id.searchCity)).setText("");
        // Empty text and city search everything, paged like the nearby list: 10 rows, then 12
        // after scrolling.
        home.findViewById(R.id.searchBtn).performClick();
        settle(home);
        ListView list = results(home);
        assertEquals(10, rows(list));
        scrollToEnd(list);
        waitFor("the second page", () -> rows(list) == 12);
    }

    @Test
    public void searchResultsRefreshToNone() {
        HomeActivity home = home().get();
        ((EditText) home.findViewById(R.id.searchRes)).setText("pizza");
        home.findViewById(R.id.searchBtn).performClick();
        settle(home);
        ListView list = results(home);
        // Without a city the same text finds 5 outlets rather than one.
        assertEquals(5, rows(list));
        // Pulled down once the search finds nothing, as after a search for what no outlet offers.
        HomeActivity.nearbySearchString = "sushi";
        // The refresh runs with the static search string set just before, which no outlet offers.
        PullToRefreshListView pulled = (PullToRefreshListView) shown(home).getView().findViewById(R.id.nearbyOffersList);
        ReflectionHelpers.<PullToRefreshBase.OnRefreshListener<ListView>>getField(pulled, "mOnRefreshListener").onRefresh(pulled);
        waitFor("the answer", () -> !Data.isDialogShowing());
        assertEquals(0, rows(list));
        // The empty message now speaks of search results, not favourites.
        assertEquals("No results found", text(list, R.id.noEntriesTV));
        assertEquals(View.VISIBLE, list.findViewById(R.id.noEntriesTV).getVisibility());
    }

    static ListView results(HomeActivity home) {
        // Fails unless the container shows search results.
        assertTrue(shown(home) instanceof LocationbyOffersFragment);
        return ((PullToRefreshListView) shown(home).getView().findViewById(R.id.nearbyOffersList)).getRefreshableView();
    }

    /** A touch scroll to the list's end, as the list reports it. */
    static void scrollToEnd(ListView list) {
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // The touch-scroll state comes first; then onScroll reports first visible 0 and a visible
        // count equal to the total, e.g. 0, 11, 11 for an adapter of 11, so the last item is on
        // screen.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        int all = list.getAdapter().getCount();
        scroll.onScroll(list, 0, all, all);
    }

    @Test
    public void movesBetweenSections() {
        HomeActivity home = home().get();
        home.findViewById(R.id.sectionFeed).performClick();
        // The feed section sets screenOpen and swaps the offers pager for the feed pager.
        assertEquals(ScreenOpen.feed, HomeActivity.screenOpen);
        assertEquals(View.VISIBLE, home.findViewById(R.id.feedPager).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.offersPager).getVisibility());
        home.findViewById(R.id.sectionCheckin).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.container).getVisibility());
        // Whatever came before, the check-in's strip shows the offers' three tabs.
        assertEquals("Favourites", text(home.getWindow().getDecorView(), R.id.tab1));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tab2).getVisibility());
        // Back from check-in returns to the offers section, not to the feed opened before it.
        home.onBackPressed();
        assertEquals(ScreenOpen.all_brands_offers, HomeActivity.screenOpen);
        assertEquals(View.VISIBLE, home.findViewById(R.id.offersPager).getVisibility());
        // A tab of the strip the check-in shows opens the offers on that tab.
        home.findViewById(R.id.sectionCheckin).performClick();
        home.findViewById(R.id.tab2).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.offersPager).getVisibility());
        // The pager opens on position 2, the tab clicked in the check-in strip.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.offersPager)).getCurrentItem());
        home.onBackPressed();
        // Back from the offers section finishes the hub.
        assertTrue(home.isFinishing());
    }
}
