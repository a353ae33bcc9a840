/*
 * Robolectric tests of the hub's pocket and history sections. Each test logs the seed customer in
 * through home() from RewardsTestBase, taps views with performClick and reads state back from the
 * static Data holder. Pocket tests find rows by offer title through pocketRow, because an offer's
 * index in Data.profileData.pocketOffersAL is not fixed. History tests bind rows of the hub's
 * lists by adapter position. Dialogs are read through ShadowDialog.getLatestDialog, so each check
 * must come after the tap that opened its dialog and before the next dialog opens.
 */
package product.clicklabs.bistrocustomerapp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;

import product.clicklabs.bistrocustomerapp.activities.BrandPointsActivity;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.RechargeStatusActivity;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.enums.ScreenOpen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PocketHistoryTest extends RewardsTestBase {

    /**
     * The two offer titles in the customer's pocket. Rows are found by equals on offerTitle, so
     * these strings must match the server's titles exactly.
     */
    static final String BEVERAGES = "10% off on all beverages", MONSOON = "Monsoon special 20% off";

    /** The pocket row of the offer with this title, once the pocket (loaded without a dialog) holds it. */
    View pocketRow(String title) {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the found index back. The value -1 means no match yet.
        final int[] at = {-1};
        waitFor("pocket offer " + title, () -> {
            // Each poll scans the whole list. If two offers shared a title, the later index would
            // win.
            for (int i = 0; i < Data.profileData.pocketOffersAL.size(); i++) {
                if (title.equals(Data.profileData.pocketOffersAL.get(i).offerTitle)) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        // The row is bound from the adapter at call time and is not attached to the list. To see
        // state after a click, callers call pocketRow again instead of reusing the old view.
        return row(list(R.id.offerPocketList), at[0]);
    }

    @Test
    public void pocketListsOffersWithMenuTermsAndShare() {
        home("asha@example.com", "asha123", R.id.sectionPocket);
        // The pocket must hold exactly two offers. The removal and redemption tests rely on this
        // when they expect one offer to remain.
        waitFor("the pocket", () -> Data.profileData.pocketOffersAL.size() == 2);
        View row = pocketRow(BEVERAGES);
        assertEquals("Green Leaf Cafe", text(row, R.id.brandName));
        // Tapping mainLay expands the row. Visibility is checked on a newly bound row because row
        // was bound before the tap.
        row.findViewById(R.id.mainLay).performClick();
        assertEquals(View.VISIBLE, pocketRow(BEVERAGES).findViewById(R.id.rllistMenuRl).getVisibility());
        // Lets posted UI work run before the terms tap, so the terms dialog is the latest dialog
        // when it is read.
        idle(400);
        row.findViewById(R.id.termsandconditions).performClick();
        assertEquals("Green Leaf Cafe", text(ShadowDialog.getLatestDialog().findViewById(R.id.rv), R.id.offer_name));
        // OK closes the terms dialog, so the Facebook share dialog opened next becomes the latest
        // one.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        idle(400);
        row.findViewById(R.id.shareToFacebook).performClick();
        // click walks the share dialog's view tree and taps the first TextView showing Post. It
        // returns false if there is none, which fails the assertion.
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Post"));
        assertEquals("The offer has been shared on Facebook.", dialogMessage());
    }

    @Test
    public void pocketOfferDeletedOnServer() {
        home("asha@example.com", "asha123", R.id.sectionPocket);
        // On a row already in the pocket, addTooPocket removes the offer. The server's reply is
        // read once settle has seen the loading dialog go.
        pocketRow(MONSOON).findViewById(R.id.addTooPocket).performClick();
        settle();
        assertEquals("Offer removed from pocket", dialogMessage());
        // Keeps the current profile object, so the wait below can tell a refetched profile (a new
        // instance) from the one shown before.
        Object shown = Data.profileData;
        // A hash set of the offers before the refetch. The final check relies on the offer class's
        // equals and hashCode to match the refetched offer to one of these.
        HashSet<Object> before = new HashSet<Object>(Data.profileData.pocketOffersAL);
        hub.get().findViewById(R.id.sectionPocket).performClick();
        // Requires both a new profile object and one offer, so the checks read the list fetched
        // after the removal.
        waitFor("the pocket again", () -> Data.profileData != shown && Data.profileData.pocketOffersAL.size() == 1);
        assertEquals(BEVERAGES, Data.profileData.pocketOffersAL.get(0).offerTitle);
        // The offer fetched again is the same offer.
        assertTrue(before.contains(Data.profileData.pocketOffersAL.get(0)));
    }

    @Test
    public void pocketOfferRedeemed() {
        home("asha@example.com", "asha123", R.id.sectionPocket);
        // Redeeming the beverages offer at the default location shows the congratulations overlay
        // in the hub. Its text must name the offer.
        pocketRow(BEVERAGES).findViewById(R.id.redeem).performClick();
        waitFor("the congratulations", () -> hub.get().findViewById(R.id.congratsRL).getVisibility() == View.VISIBLE);
        assertTrue(text(hub.get(), R.id.congratsText).contains(BEVERAGES));
        // Reopening the pocket refetches it. The redeemed offer is gone and only the monsoon offer
        // is left.
        hub.get().findViewById(R.id.sectionPocket).performClick();
        waitFor("the pocket again", () -> Data.profileData.pocketOffersAL.size() == 1);
        assertEquals(MONSOON, Data.profileData.pocketOffersAL.get(0).offerTitle);
    }

    @Test
    public void expiredOrFarPocketOfferIsRefused() {
        // A location fetcher of the test before would listen to its own location service.
        Data.gps = null;
        home("asha@example.com", "asha123", R.id.sectionPocket);
        // The monsoon offer is refused as expired, and the message is read at once with no wait.
        pocketRow(MONSOON).findViewById(R.id.redeem).performClick();
        assertEquals("Offer expired. Please refresh offers.", dialogMessage());
        // In Mohali, some 4 km from the cafe.
        setLocation(30.7106, 76.7199);
        // Gives the new location time to reach the app before the next redeem tap.
        idle(100);
        pocketRow(BEVERAGES).findViewById(R.id.redeem).performClick();
        // Unlike the expiry refusal, this refusal is awaited rather than read straight after the
        // tap. It names the outlet's brand.
        waitFor("the refusal", () -> dialogMessage().equals("Offer can be redeemed only at Green Leaf Cafe."));
        // Restores the default position, so tests run after this one do not start far from the
        // outlet.
        setLocation(LAT, LNG);
        idle(100);
    }

    @Test
    public void creditsHistoryListsVisits() {
        home("asha@example.com", "asha123", R.id.sectionHistory);
        // The history header is read through a static accessor on HomeActivity. 65 is the balance
        // the rewards tests also expect before any spending.
        assertEquals("Bistro Credits: 65", HomeActivity.bistroCreditHistory().getText().toString());
        // Three visits are listed. Position 1 is a check-in row that earned 5 credits.
        assertEquals(3, Data.allPointsAL.size());
        View checkin = row(list(R.id.historyList), 1);
        assertEquals("Credits Earned: 5", text(checkin, R.id.BalancePoints));
    }

    @Test
    public void brandPointsOpenAndReturnToHistory() {
        home("asha@example.com", "asha123", R.id.sectionHistory);
        // Tapping row 2 of the history list starts BrandPointsActivity. Robolectric only records
        // started intents, so the test reads the intent and launches the activity itself.
        row(list(R.id.historyList), 2).performClick();
        settle();
        Intent next = nextStarted(hub.get());
        assertEquals(BrandPointsActivity.class.getName(), next.getComponent().getClassName());
        BrandPointsActivity points = launch(BrandPointsActivity.class, next).get();
        assertEquals("Green Leaf Cafe", text(points, R.id.head));
        // The brand screen shows four entries in pointsLL and a single history row for that brand.
        assertEquals(4, ((LinearLayout) points.findViewById(R.id.pointsLL)).getChildCount());
        assertEquals(1, ((ListView) points.findViewById(R.id.historyList)).getAdapter().getCount());
        // Back must finish the brand screen. The offers tap afterwards is expected to leave
        // HomeActivity.screenOpen at history.
        points.findViewById(R.id.back).performClick();
        idle(400);
        assertTrue(points.isFinishing());
        hub.get().findViewById(R.id.sectionOffers).performClick();
        settle();
        assertEquals(ScreenOpen.history, HomeActivity.screenOpen);
    }

    @Test
    public void brandPointsQrGoesWithItsScreen() {
        home("asha@example.com", "asha123", R.id.sectionHistory);
        row(list(R.id.historyList), 2).performClick();
        settle();
        // The controller is kept, not just the activity, so the screen can be driven through
        // pause, stop and destroy.
        ActivityController<BrandPointsActivity> screen = launch(BrandPointsActivity.class, nextStarted(hub.get()));
        // Opens the QR dialog from the first history row of the brand screen.
        row((ListView) screen.get().findViewById(R.id.historyList), 0).findViewById(R.id.qr_code).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        // The system ends the screen (a configuration change) while its QR shows.
        screen.pause().stop().destroy();
        // Once its activity is destroyed, the QR dialog must no longer be showing.
        assertFalse(qr.isShowing());
    }

    @Test
    public void couponQrComesFromChartServer() {
        home("asha@example.com", "asha123", R.id.sectionHistory);
        // Row 0 of the history list is a coupon. Its QR image loads asynchronously, so the wait
        // lasts until the ImageView holds a BitmapDrawable.
        row(list(R.id.historyList), 0).findViewById(R.id.qr_code).performClick();
        ImageView qr = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.qr_code);
        waitFor("the QR code", () -> qr.getDrawable() instanceof BitmapDrawable);
        // The dialog's coupon line must carry the transactionId of index 0 of Data.allPointsAL, so
        // row 0 of the list and that entry refer to the same visit.
        assertEquals(text(ShadowDialog.getLatestDialog().findViewById(R.id.rv), R.id.transaction_id),
                "Coupon Code : " + Data.allPointsAL.get(0).transactionId);
        // The system ends the hub while the QR shows: the QR goes with it.
        Dialog shown = ShadowDialog.getLatestDialog();
        // This time the hub itself is destroyed, not a screen opened from it.
        hub.pause().stop().destroy();
        assertFalse(shown.isShowing());
    }

    @Test
    public void rewardsHistoryOpensRechargeAndCoupon() {
        home("asha@example.com", "asha123", R.id.sectionHistory);
        // The rewards history is a second list in the history section, backed by Data.rewardsData.
        ListView rewards = list(R.id.rewardsHistoryList);
        assertEquals(2, Data.rewardsData.size());
        View recharge = row(rewards, 0);
        // Time is shown on a 12-hour clock, for example 09:05 PM. The text itself is passed as the
        // failure message.
        assertTrue(text(recharge, R.id.Time), text(recharge, R.id.Time).matches("\\d\\d:\\d\\d [AP]M"));
        // A quick second tap changes nothing.
        recharge.performClick();
        // The second tap comes before idle lets anything run. The test then expects a single
        // recharge status screen carrying the first entry's phone and amount.
        recharge.performClick();
        idle(400);
        settle();
        Intent status = nextStarted(hub.get());
        assertEquals(RechargeStatusActivity.class.getName(), status.getComponent().getClassName());
        // Both extras are strings: the entry's phone number and its amount of 20.
        assertEquals("9876500001", status.getStringExtra("Phone"));
        assertEquals("20", status.getStringExtra("Amount"));
        row(rewards, 1).performClick();
        idle(400);
        settle();
        // Row 1 is a coupon reward. Its dialog shows the brand, the coupon code and a four-digit
        // PIN on three lines, and the message doubles as the failure text.
        assertTrue(dialogMessage(), dialogMessage().matches("Book Nook\nCoupon code: \\w+\nPIN: \\d{4}"));
    }
}
