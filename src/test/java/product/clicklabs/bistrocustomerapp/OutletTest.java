/*
 * Robolectric tests of an outlet's screen and map, check-ins, offer terms, sharing, pocket and
 * redemption, plus the date helpers, run on a hub opened through HubTest.home. Helpers open the
 * first nearby outlet, build the actions row under an offer, search a view tree by text and read
 * the resource a background was made from. Replies arrive asynchronously, so most tests poll until
 * Data.isDialogShowing turns false before reading a dialog. The app keeps shared state in statics
 * of Data and HomeActivity, which tests read and in places set directly.
 */
package product.clicklabs.bistrocustomerapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.MapScreen;
import product.clicklabs.bistrocustomerapp.adapters.OfferAdapter;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.enums.ScreenOpen;
import product.clicklabs.bistrocustomerapp.fragments.CheckinFragment;
import product.clicklabs.bistrocustomerapp.fragments.LocationFragment;
import product.clicklabs.bistrocustomerapp.model.LocationData;
import product.clicklabs.bistrocustomerapp.model.Offer;
import product.clicklabs.bistrocustomerapp.utils.DateOperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static product.clicklabs.bistrocustomerapp.HubTest.home;
import static product.clicklabs.bistrocustomerapp.HubTest.row;
import static product.clicklabs.bistrocustomerapp.HubTest.rows;
import static product.clicklabs.bistrocustomerapp.HubTest.settle;
import static product.clicklabs.bistrocustomerapp.HubTest.shown;
import static product.clicklabs.bistrocustomerapp.HubTest.text;

public class OutletTest extends AppTest {

    /** Opens the outlet of the nearby list's first row (Green Leaf Cafe, Sector 17 Plaza). */
    static View outlet(HomeActivity home) {
        // Clicks the first row of list 0 and lets the hub settle. The assertion fails if the
        // fragment shown is not a LocationFragment.
        row(HubTest.list(home, 0), 0).performClick();
        settle(home);
        assertTrue(shown(home) instanceof LocationFragment);
        return shown(home).getView();
    }

    /** The actions row under offer g, as the outlet's offers list draws it. */
    static View actions(View outlet, int g) {
        ExpandableListView offers = (ExpandableListView) outlet.findViewById(R.id.offersList);
        // Expands group g, then asks the adapter for child 0 with no view to reuse, so each call
        // builds a new row. Clicks on that row act through the listeners the adapter set.
        offers.expandGroup(g);
        return offers.getExpandableListAdapter().getChildView(g, 0, true, null, offers);
    }

    /** The view showing this text under root. */
    static View find(View root, String text) {
        // Searches depth first. A TextView whose text equals the target is returned at once;
        // otherwise children are searched in order, and the first match wins. Views that are
        // neither a match nor a ViewGroup yield null.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static int background(View view) {
        // Gives the drawable resource id the background was created from, for comparison with
        // R.drawable values. The view must have a background, or this throws.
        return Shadows.shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void opensOutletFromRow() {
        HomeActivity home = home().get();
        View v = outlet(home);
        assertEquals("Green Leaf Cafe", text(v, R.id.brandName));
        assertEquals("Sector 17 Plaza", text(v, R.id.brandAddress));
        assertEquals("Loyalty Credits: 10", text(v, R.id.brandPoints));
        assertEquals("97 m", text(v, R.id.locationDistance));
        // The favourite button's drawable shows the outlet starts as a favourite.
        assertEquals(R.drawable.favorite_onclick, background(v.findViewById(R.id.favouriteBtn)));
        ExpandableListView offers = (ExpandableListView) v.findViewById(R.id.offersList);
        assertEquals(2, offers.getExpandableListAdapter().getGroupCount());
        View offer = offers.getExpandableListAdapter().getGroupView(1, false, null, offers);
        assertEquals("Free cookie with any coffee", text(offer, R.id.offerTitle));
        assertEquals("Weekends", text(offer, R.id.offerValidTime));
        // The outlet's marker on the map.
        waitFor("the marker", () -> find(v.findViewById(R.id.map), "1") != null);
    }

    @Test
    public void togglesFavourite() {
        HomeActivity home = home().get();
        View v = outlet(home);
        v.findViewById(R.id.favouriteBtn).performClick();
        // Waits for the server answer to set isFavourite to 0 in the shared Data.locationData,
        // then checks the button switched to the plain drawable.
        waitFor("the answer", () -> !Data.isDialogShowing() && Data.locationData.isFavourite == 0);
        assertEquals(R.drawable.favorite, background(v.findViewById(R.id.favouriteBtn)));

        // Back on the hub, the favourites tab no longer lists it.
        home.findViewById(R.id.back).performClick();
        settle(home);
        home.findViewById(R.id.tab1).performClick();
        PullToRefreshListView favourites = HubTest.tab(home, 1).nearbyOffersList;
        // Polls until the favourites tab has loaded and holds one row, the outlet removed above no
        // longer among them.
        waitFor("the favourites", () -> !Data.isDialogShowing() && rows(favourites.getRefreshableView()) == 1);
        assertEquals("Spice Route", text(row(favourites.getRefreshableView(), 0), R.id.brandName));
    }

    @Test
    public void showsMapAndDirections() {
        HomeActivity home = home().get();
        outlet(home).findViewById(R.id.getDirections).performClick();
        Intent intent = nextStarted(home);
        assertEquals(MapScreen.class.getName(), intent.getComponent().getClassName());
        // Launches the started intent as MapScreen directly, since the click only records it.
        MapScreen map = launch(MapScreen.class, intent).get();
        assertNotNull(find(map.findViewById(R.id.map), "Sector 17 Plaza"));
        assertNotNull(find(map.findViewById(R.id.map), "You are here"));
        map.findViewById(R.id.getDirections).performClick();
        Intent directions = nextStarted(map);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The directions intent ends with the outlet's coordinates, 30.734,76.78, as the
        // destination.
        assertTrue(directions.getDataString().endsWith("daddr=30.734,76.78"));
    }

    @Test
    public void showsOfferTerms() {
        HomeActivity home = home().get();
        actions(outlet(home), 0).findViewById(R.id.termsandconditions).performClick();
        // The terms dialog's content sits under the view with id rv, and its fields are read from
        // there.
        View terms = ShadowDialog.getLatestDialog().findViewById(R.id.rv);
        assertEquals("Green Leaf Cafe", text(terms, R.id.offer_name));
        assertEquals("Expires On: 31-12-2030", text(terms, R.id.Expiry));
        assertEquals("Valid From 12:00 AM to 11:59 PM on All Days", text(terms, R.id.days_time));
        assertEquals("Get 10% off on every coffee, tea and shake.", text(terms, R.id.offer_desc));
        terms.findViewById(R.id.btnOk).performClick();
        // btnOk dismisses the terms dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void redeemsOfferThenBackToHistory() {
        HomeActivity home = home().get();
        actions(outlet(home), 0).findViewById(R.id.redeem).performClick();
        // Redeem switches the hub to the congratulations screen once the server answers, so the
        // test polls the static screenOpen.
        waitFor("the congratulations", () -> HomeActivity.screenOpen == ScreenOpen.congratulations);
        assertEquals("Congratulations! You have redeemed 10% off on all beverages at Green Leaf Cafe.",
                text(home.findViewById(R.id.congratsRL), R.id.congratsText));
        assertEquals(3, Data.redeem_counter);
        // Back from congratulations goes to history, with its pager visible.
        home.onBackPressed();
        assertEquals(ScreenOpen.history, HomeActivity.screenOpen);
        assertEquals(View.VISIBLE, home.findViewById(R.id.historyPager).getVisibility());
    }

    @Test
    public void sharesOfferOnFacebook() {
        HomeActivity home = home().get();
        actions(outlet(home), 0).findViewById(R.id.shareToFacebook).performClick();
        // The share feed dialog's views are searched by text from the window's decor view.
        View feed = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(feed, "name: Green Leaf Cafe"));
        assertNotNull(find(feed, "caption: 10% off on all beverages"));
        find(feed, "Post").performClick();
        assertEquals("The offer has been shared on Facebook.", dialogMessage());
    }

    @Test
    public void addsOfferToPocket() {
        HomeActivity home = home().get();
        View v = outlet(home);
        actions(v, 1).findViewById(R.id.addTooPocket).performClick();
        waitFor("the answer", () -> !Data.isDialogShowing());
        assertEquals("Offer added to pocket", dialogMessage());
        // Success sets inPocket to 1 on offer 1 of the shared location data. The second click, on
        // a newly built row, gets the already-in-pocket reply.
        assertEquals(1, Data.locationData.offersAL.get(1).inPocket);
        actions(v, 1).findViewById(R.id.addTooPocket).performClick();
        waitFor("the answer", () -> !Data.isDialogShowing());
        assertEquals("This offer is already in your pocket", dialogMessage());
    }

    @Test
    public void asksForRatingOnceAtFirstRedeem() {
        Data.loc_frag_already_opened = false; // as on a new start of the app
        // Logs in as a second customer, whose first outlet opening brings up the rating prompt.
        HomeActivity home = home("neha@example.com", "neha123").get();
        outlet(home);
        assertTrue(dialogMessage().startsWith("You have redeemed 1 offer with us."));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // OK on the prompt opens the app's store listing by package name.
        assertEquals("market://details?id=" + home.getPackageName(), nextStarted(home).getDataString());

        // Resetting the per-start flag again leaves only the prompt's once-only rule to keep the
        // second opening silent.
        Data.loc_frag_already_opened = false;
        home.onBackPressed();
        settle(home);
        outlet(home);
        assertEquals("", dialogMessage());
    }

    @Test
    public void checksInNearby() {
        HomeActivity home = home().get();
        home.findViewById(R.id.sectionCheckin).performClick();
        assertTrue(shown(home) instanceof CheckinFragment);
        ListView list = ((PullToRefreshListView) shown(home).getView().findViewById(R.id.nearbyOffersList)).getRefreshableView();
        // Polls until both places have loaded; row 0 is Green Leaf Cafe and row 1 is Spice Route.
        waitFor("the places", () -> !Data.isDialogShowing() && rows(list) == 2);
        assertEquals("Spice Route", text(row(list, 1), R.id.brandName));
        row(list, 0).performClick();
        waitFor("the answer", () -> !Data.isDialogShowing());
        assertEquals("You have checked in at Green Leaf Cafe SCO 12, Sector 17 Plaza, Chandigarh.", dialogMessage());
        // Idles before tapping the same place again; the second reply is the same-day refusal.
        idle(400);
        row(list, 0).performClick();
        waitFor("the answer", () -> !Data.isDialogShowing());
        assertEquals("You have already checked in here today", dialogMessage());
    }

    @Test
    public void redeemAsksForLocationAtTheOutlet() {
        HomeActivity home = home().get();
        View v = outlet(home);
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, redeem asks whether to open location settings. The negative button
        // declines and returns to the outlet.
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        actions(v, 0).findViewById(R.id.redeem).performClick();
        assertEquals("Location is not enabled. Do you want to go to settings menu?",
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Location on again, but in Mohali, some 6 km away.
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A fix about 6 km from the outlet at 30.734, 76.78 makes the redeem fail on distance. The
        // idle afterwards lets the new position reach the app.
        setLocation(30.7106, 76.7199);
        idle(400);
        actions(v, 0).findViewById(R.id.redeem).performClick();
        waitFor("the answer", () -> !Data.isDialogShowing());
        assertEquals("Offer can be redeemed only at Green Leaf Cafe.", dialogMessage());
    }

    @Test
    public void checksInBeforeAPositionFix() {
        HomeActivity home = home().get();
        // No fix yet: the app sends 0,0 and the server can't tell how far its places are.
        Data.gps = null;
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
        home.findViewById(R.id.sectionCheckin).performClick();
        ListView list = ((PullToRefreshListView) shown(home).getView().findViewById(R.id.nearbyOffersList)).getRefreshableView();
        waitFor("the answer", () -> !Data.isDialogShowing());
        // With no rows, the list shows its no-entries view instead.
        assertEquals(0, rows(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.noEntriesTV).getVisibility());
    }

    @Test
    public void redeemChecksDaysTimesAndCredits() {
        HomeActivity home = home().get();
        // Works from the current day and hour, so each of the four offers fails or passes for its
        // intended reason on any run.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        ArrayList<Integer> notToday = new ArrayList<>();
        // Calendar numbers days from 1 for Sunday to 7, so notToday holds the six days other than
        // today.
        for (int day = 1; day <= 7; day++) {
            if (day != now.get(Calendar.DAY_OF_WEEK)) {
                notToday.add(day);
            }
        }
        ArrayList<Integer> all = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        // The window two to three hours ahead never holds the present hour. Modulo 24 keeps the
        // hours valid: at 23:00, later is 1:00 and later2 is 2:00.
        String later = (hour + 2) % 24 + ":00", later2 = (hour + 3) % 24 + ":00";
        // before is one hour back and before2 two hours back, so the window from before to before2
        // crosses midnight and covers all but one hour. At 0:00 it runs from 23:00 to 22:00, which
        // holds 0.
        String before = (hour + 23) % 24 + ":00", before2 = (hour + 22) % 24 + ":00";
        ArrayList<Offer> offers = new ArrayList<>(Arrays.asList(
                offer(all, "0:00", "23:59", 50), offer(notToday, "0:00", "23:59", 0),
                offer(all, later, later2, 0), offer(all, before, before2, 5)));
        // Replaces the shared location data, so the adapter's redeem checks read these offers.
        Data.locationData = new LocationData("1", "Green Leaf Cafe", "", 0, offers, "1", "97", "Sector 17 Plaza", 30.734, 76.78, 10);
        OfferAdapter adapter = new OfferAdapter(offers, home);
        String[] said = new String[4];
        for (int i = 0; i < 4; i++) {
            // Builds each offer's actions row, clicks redeem and keeps that offer's dialog
            // message.
            adapter.getChildView(i, 0, true, null, null).findViewById(R.id.redeem).performClick();
            said[i] = dialogMessage();
        }
        assertEquals("This offer can only be redeemed with minimum of 50 points.", said[0]);
        assertEquals("This offer is available on " + offers.get(1).offerDayStr + ".", said[1]);
        assertEquals("This offer can be redeemed only between " + DateOperations.timeAMPM(later) + " - "
                + DateOperations.timeAMPM(later2) + ".", said[2]);
        // A window past midnight that holds the present hour passes, and spending credits is asked.
        assertEquals("Would you like to spend 5 Loyalty Credits for redeeming this Offer?", said[3]);
    }

    static Offer offer(ArrayList<Integer> days, String start, String end, int minPoints) {
        // Each offer expires 2030-12-31 18:29:59 and differs only in its days, start, end and
        // minimum points.
        return new Offer("1", "Offer", "", "", "", "2030-12-31 18:29:59", start, end, 0, minPoints, 0, days, new ArrayList<String>(), "");
    }

    @Test
    public void dateFormatsAndExpiry() {
        TimeZone zone = TimeZone.getDefault();
        // Sets the zone to Asia/Kolkata, UTC+5:30, so 18:30 UTC on 31 December becomes midnight on
        // 1 January. The finally block restores the old zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals("2031-01-01 00:00:00", DateOperations.utcToLocal("2030-12-31 18:30:00"));
            assertEquals("", DateOperations.utcToLocal(""));
            assertEquals("01-01-2031", DateOperations.convertDate("2031-01-01 00:00:00"));
            assertEquals(Arrays.asList("01-01-2031", "02:05", "PM"),
                    Arrays.asList(DateOperations.convertDateTime("2031-01-01 14:05:00").split(" ")));
            assertEquals("12:00 AM", DateOperations.timeAMPM("0:00"));
            assertEquals("12:30 PM", DateOperations.timeAMPM("12:30"));
            // timeAMPM drops the leading zero of the hour, as in 3:30 PM, while convertDateTime
            // pads it, as in 02:05.
            assertEquals("3:30 PM", DateOperations.timeAMPM("15:30"));
            assertTrue(DateOperations.fullDay("0:00", "23:59"));
            assertFalse(DateOperations.fullDay("12:00", "15:30"));
            // Expiry is judged on local times: a 2015 end has passed, a 2030 end has not.
            assertTrue(DateOperations.offerExpired(DateOperations.utcToLocal("2015-08-31 18:29:59")));
            assertFalse(DateOperations.offerExpired(DateOperations.utcToLocal("2030-12-31 18:29:59")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
