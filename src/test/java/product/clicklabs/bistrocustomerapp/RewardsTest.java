/*
 * Robolectric tests of the hub's rewards and freebies sections and of the phone recharge flow,
 * logging in through home() from RewardsTestBase. open() taps a row of a hub list, checks which
 * activity the started intent names, and launches that activity by hand. recharge() reaches the
 * recharge screen through row 2 of the premium list. fillAndPay drives the recharge form through
 * its two list popups and the pay button but leaves the confirmation to each test, so a test can
 * act between paying and confirming. Credits and profile data are read back from the static Data
 * holder.
 */
package product.clicklabs.bistrocustomerapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer.RoundedDrawable;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import product.clicklabs.bistrocustomerapp.activities.FreebiesOffersActivity;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.PremiumOffersActivity;
import product.clicklabs.bistrocustomerapp.activities.RechargeActivity;
import product.clicklabs.bistrocustomerapp.activities.RechargeStatusActivity;
import product.clicklabs.bistrocustomerapp.common.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RewardsTest extends RewardsTestBase {

    /** Taps a row of a hub list and returns the screen it opens, with the activity class checked. */
    <T extends Activity> T open(int listId, int position, Class<T> type) {
        // settle runs before nextStarted, so any loading dialog the tap raised is gone when the
        // started intent is read.
        row(list(listId), position).performClick();
        settle();
        Intent next = nextStarted(hub.get());
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Only the activity is returned. Its controller is dropped, so callers cannot drive its
        // lifecycle.
        return launch(type, next).get();
    }

    /**
     * Logs in with the given account and opens the recharge screen, reached through row 2 of the
     * premium list in the rewards section.
     */
    RechargeActivity recharge(String email, String password) {
        home(email, password, R.id.sectionRewards);
        return open(R.id.premiumList, 2, RechargeActivity.class);
    }

    /** Picks an entry of the list popup showing now. */
    static void pick(String entry) {
        // The popup's content view holds the ListView as its first child. The cast fails with
        // ClassCastException if the latest dialog is not such a popup.
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // Entries are compared with equals against the adapter's items, so the items must be
            // the label strings themselves.
            if (entry.equals(list.getItemAtPosition(i))) {
                // performItemClick takes the row view. If that row is not laid out as a child yet,
                // null is passed, with i as both position and id.
                list.performItemClick(list.getChildCount() > i ? list.getChildAt(i) : null, i, i);
                return;
            }
        }
        // An entry missing from the popup fails the test.
        throw new AssertionError("no entry " + entry);
    }

    /** Fills the recharge form (Airtel prepaid) and pays; the confirmation's Yes is left to the caller. */
    static void fillAndPay(RechargeActivity screen, String phone, String amount) {
        // Uses the prepaid connection and the default operator.
        fillAndPay(screen, phone, amount, "Prepaid", "Airtel");
    }

    static void fillAndPay(RechargeActivity screen, String phone, String amount, String connection, String operator) {
        ((EditText) screen.findViewById(R.id.phoneNumber)).setText(phone);
        // The connection is chosen before the operator. Whatever connection was picked, the wait
        // below checks Data.rechargePrepaid and that no loading dialog shows.
        screen.findViewById(R.id.postpaid_prepaid).performClick();
        pick(connection);
        screen.findViewById(R.id.enter_operator).performClick();
        waitFor("the operators", () -> !Data.isDialogShowing() && !Data.rechargePrepaid.isEmpty());
        pick(operator);
        ((EditText) screen.findViewById(R.id.amount)).setText(amount);
        // Focus is placed on the amount field by hand before paying, since Robolectric does not
        // move focus itself.
        Shadows.shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.amount));
        // Pay shows either a validation message or the confirmation dialog, whose OK the caller
        // taps.
        screen.findViewById(R.id.btnPay).performClick();
    }

    @Test
    public void rewardsListBrandsAndCredits() {
        home("asha@example.com", "asha123", R.id.sectionRewards);
        assertEquals("Bistro Credits: 65", HomeActivity.bistroCreditRewards().getText().toString());
        // Three premium entries. Row 0 costs 100 credits, more than the 65 held, which the refusal
        // in rewardRedeemedAndRefused relies on.
        assertEquals(3, Data.premiumData.size());
        View bookNook = row(list(R.id.premiumList), 0);
        assertEquals("Book Nook Gift Card", text(bookNook, R.id.rewardText));
        assertEquals("100 Credits", text(bookNook, R.id.Credits_btn));
    }

    @Test
    public void giftBrandOpensItsOffers() {
        home("asha@example.com", "asha123", R.id.sectionRewards);
        PremiumOffersActivity offers = open(R.id.premiumList, 0, PremiumOffersActivity.class);
        // The brand's image address travels in the image_url extra of the intent.
        assertTrue(offers.getIntent().getStringExtra("image_url").endsWith("/images/reward_1.png"));
        assertEquals("Bistro Credits: 65", text(offers, R.id.BistroCredits));
        ListView list = (ListView) offers.findViewById(R.id.premiumList);
        // The gift brand in row 0 offers two gift cards.
        assertEquals(2, list.getCount());
        assertEquals("Rs 250 gift card", text(row(list, 1), R.id.rewardTitle));
    }

    @Test
    public void rewardRedeemedAndRefused() {
        home("asha@example.com", "asha123", R.id.sectionRewards);
        PremiumOffersActivity gifts = open(R.id.premiumList, 0, PremiumOffersActivity.class);
        // Redeeming the 100-credit gift with 65 credits is refused. The wait accepts any message,
        // and the exact text is checked next.
        row((ListView) gifts.findViewById(R.id.premiumList), 0).findViewById(R.id.redeem).performClick();
        waitFor("the refusal", () -> dialogMessage().length() > 0);
        assertEquals("You need 100 credits to redeem this reward.", dialogMessage());

        hub.get().findViewById(R.id.sectionFreebies).performClick();
        settle();
        // Redeeming the first freebie of the brand in row 0 succeeds. The balance drops from 65 to
        // 55, so this freebie costs 10 credits.
        FreebiesOffersActivity freebies = open(R.id.freebiesList, 0, FreebiesOffersActivity.class);
        row((ListView) freebies.findViewById(R.id.freebiesList), 0).findViewById(R.id.redeem).performClick();
        waitFor("the coupon", () -> !Data.isDialogShowing());
        assertEquals("Coupon Code : BOOKMARK10", text(ShadowDialog.getLatestDialog().findViewById(R.id.rv), R.id.transaction_id));
        // userPoints is kept as a string in the profile data.
        assertEquals("55", Data.profileData.userPoints);
        hub.get().findViewById(R.id.sectionHistory).performClick();
        // The freebie's coupon comes without a PIN.
        waitFor("the rewards history", () -> Data.rewardsData.size() == 3);
        // The new reward comes first, at index 0, ahead of the two entries the history held
        // before, making three.
        assertEquals("BOOKMARK10", Data.rewardsData.get(0).CouponCode);
        assertEquals("", Data.rewardsData.get(0).Pin);
    }

    @Test
    public void freebieBrandOpensItsOffers() {
        home("asha@example.com", "asha123", R.id.sectionFreebies);
        // Three freebie brands. The brand in row 2 offers two freebies.
        assertEquals(3, Data.freebiesData.size());
        FreebiesOffersActivity offers = open(R.id.freebiesList, 2, FreebiesOffersActivity.class);
        ListView list = (ListView) offers.findViewById(R.id.freebiesList);
        assertEquals(2, list.getCount());
        View row = row(list, 0);
        assertEquals("Free cappuccino", text(row, R.id.rewardTitle));
        ImageView picture = (ImageView) row.findViewById(R.id.rewardImage);
        // The image loader's rounded displayer yields a RoundedDrawable once the first freebie's
        // picture has arrived.
        waitFor("the picture", () -> picture.getDrawable() instanceof RoundedDrawable);
        // The cookie has no picture: the row, reused for it, drops the cappuccino's.
        list.getAdapter().getView(list.getHeaderViewsCount() + 1, row, list);
        assertEquals("Free cookie", text(row, R.id.rewardTitle));
        assertFalse(picture.getDrawable() instanceof RoundedDrawable);
    }

    @Test
    public void phoneRechargedWithCredits() {
        RechargeActivity screen = recharge("asha@example.com", "asha123");
        assertEquals("Bistro Credits: 65", text(screen, R.id.BistroCredits));
        // A recharge of 50 from a balance of 65 leaves 15, which is checked after the status
        // screen closes.
        fillAndPay(screen, "9876543210", "50");
        // Confirming sends the recharge. The recharge screen starts the status screen once the
        // server answers.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        final Intent[] next = new Intent[1];
        // The lambda stores the intent it finds in next[0], so the test can launch it after the
        // wait.
        waitFor("the recharge", () -> (next[0] = nextStarted(screen)) != null);
        assertEquals(RechargeStatusActivity.class.getName(), next[0].getComponent().getClassName());
        RechargeStatusActivity status = launch(RechargeStatusActivity.class, next[0]).get();
        // The status screen shows the number with a +91 prefix added.
        assertEquals("+919876543210", text(status, R.id.PhoneNumValue));
        assertEquals("Airtel Prepaid", text(status, R.id.OperatorValue));
        status.findViewById(R.id.btnSave).performClick();
        // The hub is paused and resumed, as when a screen above it closes, before its credits
        // header is read again.
        hub.pause().resume();
        settle();
        assertEquals("Bistro Credits: 15", HomeActivity.bistroCreditRewards().getText().toString());

        // Vodafone postpaid is down in the seed: the recharge fails and costs nothing.
        RechargeActivity again = open(R.id.premiumList, 2, RechargeActivity.class);
        // Picks postpaid and another operator this time. The status screen reports a refund, and
        // the balance stays at 15.
        fillAndPay(again, "9876543210", "10", "Postpaid", "Vodafone");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        waitFor("the recharge", () -> (next[0] = nextStarted(again)) != null);
        status = launch(RechargeStatusActivity.class, next[0]).get();
        assertEquals("Vodafone Postpaid", text(status, R.id.OperatorValue));
        assertEquals("Payment of Rs.10 has failed, will be refunded shortly.", text(status, R.id.RechargeHead));
        status.findViewById(R.id.btnSave).performClick();
        hub.pause().resume();
        settle();
        assertEquals("Bistro Credits: 15", HomeActivity.bistroCreditRewards().getText().toString());
    }

    @Test
    public void rechargeAndOperatorsFailWithTheServerDown() {
        RechargeActivity screen = recharge("asha@example.com", "asha123");
        fillAndPay(screen, "9876543210", "50");
        // The server stops after the form is filled but before the confirmation, so the recharge
        // request is the first call to fail.
        server.stop();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // The failure shows as a message starting with Server error, and the loading dialog must
        // be gone rather than left showing.
        waitFor("the failed recharge", () -> dialogMessage().startsWith("Server error"));
        assertFalse(Data.isDialogShowing());
        // Kept so the next wait can tell the operator request's error dialog apart from this one.
        Dialog failed = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.enter_operator).performClick();
        waitFor("the failed operators", () -> ShadowDialog.getLatestDialog() != failed && dialogMessage().startsWith("Server error"));
        assertFalse(Data.isDialogShowing());
    }

    @Test
    public void rechargeTermsOpenOnTap() {
        RechargeActivity screen = recharge("asha@example.com", "asha123");
        // The terms web view starts hidden. Tapping terms_of_use makes it visible.
        View terms = screen.findViewById(R.id.web_view);
        assertEquals(View.GONE, terms.getVisibility());
        screen.findViewById(R.id.terms_of_use).performClick();
        assertEquals(View.VISIBLE, terms.getVisibility());
    }

    @Test
    public void unverifiedEmailRefusesRewardsAndRecharge() {
        // The second seed account has an unverified e-mail. Paying for a recharge and redeeming a
        // gift both stop with the same message.
        RechargeActivity screen = recharge("neha@example.com", "neha123");
        fillAndPay(screen, "9876543210", "50");
        assertEquals("Please verify your e-mail to redeem rewards.", dialogMessage());
        PremiumOffersActivity gifts = open(R.id.premiumList, 0, PremiumOffersActivity.class);
        row((ListView) gifts.findViewById(R.id.premiumList), 0).findViewById(R.id.redeem).performClick();
        // The gift refusal is read once the loading dialog is gone, while the recharge refusal
        // above is read at once.
        waitFor("the refusal", () -> !Data.isDialogShowing());
        assertEquals("Please verify your e-mail to redeem rewards.", dialogMessage());
    }

    @Test
    public void rechargeChecksPhoneAndCredits() {
        home("asha@example.com", "asha123", R.id.sectionRewards);
        row(list(R.id.premiumList), 2).performClick();
        settle();
        Intent intent = nextStarted(hub.get());
        // Launches the recharge screen with its bistro_points extra replaced by 5. The same intent
        // is reused further down with 0.
        RechargeActivity screen = launch(RechargeActivity.class, intent.putExtra("bistro_points", "5")).get();
        ((EditText) screen.findViewById(R.id.phoneNumber)).setText("6876543210");
        screen.findViewById(R.id.btnPay).performClick();
        assertEquals("Invalid phone number", ((EditText) screen.findViewById(R.id.phoneNumber)).getError().toString());
        ((EditText) screen.findViewById(R.id.phoneNumber)).setText("9876543210");
        // A valid number with no connection chosen stops at the connection message.
        screen.findViewById(R.id.btnPay).performClick();
        assertEquals("Please select connection", dialogMessage());
        fillAndPay(screen, "9876543210", "50");
        // With 5 points, a recharge of 50 asks for 10 credits. With 0, the screen gives the
        // not-enough message instead, so the two values take different branches.
        assertEquals("You need 10 Credits to redeem this offer.", dialogMessage());
        screen = launch(RechargeActivity.class, intent.putExtra("bistro_points", "0")).get();
        fillAndPay(screen, "9876543210", "50");
        assertEquals("You don't have enough Bistro Credits to redeem this offer.", dialogMessage());
    }
}
