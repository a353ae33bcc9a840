/*
 * Robolectric tests of the about screen, push notifications and the tap sound, each driving the
 * app through its own views, intents and services. The push helper sends a GCM broadcast, starts
 * the service the receiver asked for, drains that service's looper and returns the first
 * notification shown. The tap helper fires a notification's pending intent and names the activity
 * it started. Tests pass each started intent to open to get a live activity, so the order of
 * click, nextStarted and open must hold. Several tests share state through SocialTest, such as its
 * hub controller, and through preferences stored under MyPref.
 */
package product.clicklabs.bistrocustomerapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import product.clicklabs.bistrocustomerapp.activities.AboutUsActivity;
import product.clicklabs.bistrocustomerapp.activities.FAQ;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.SplashNewActivity;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.fragments.LocationFragment;
import product.clicklabs.bistrocustomerapp.fragments.OfferPocketFragment;
import product.clicklabs.bistrocustomerapp.utils.GCMIntentService;
import product.clicklabs.bistrocustomerapp.utils.SoundEffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoPushTest extends AppTest {

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).get();
    }

    @Test
    public void aboutHubShowsServerPagesAndRatesTheApp() throws Exception {
        HomeActivity home = SocialTest.home();
        home.findViewById(R.id.sectionAbout).performClick();
        AboutUsActivity about = (AboutUsActivity) open(nextStarted(home));
        // rows and heads are parallel arrays. Entry i pairs the row clicked with the heading its
        // page must load; for example, ll_faq pairs with "FAQ".
        int[] rows = {R.id.ll_about_bistro_offers, R.id.ll_faq, R.id.ll_privacy_policy, R.id.ll_terms};
        String[] heads = {"About us", "FAQ", "Privacy policy", "Terms and conditions"};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            Activity page = open(nextStarted(about));
            WebView web = (WebView) page.findViewById(R.id.web_view);
            String head = "<h2>" + heads[i] + "</h2>";
            // The page content arrives asynchronously, so the test polls until the HTML last
            // loaded into the WebView holds the heading wrapped in h2 tags.
            waitFor(heads[i], () -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains(head));
            // Only the FAQ page also has its title text checked.
            if (page instanceof FAQ) assertEquals("FAQ", ((TextView) page.findViewById(R.id.terms_conditions)).getText().toString());
        }

        about.findViewById(R.id.ll_rate_us).performClick();
        String store = "details?id=" + context().getPackageName();
        // Robolectric does not check activities by default, so the market link counts as started
        // even though no app resolves it.
        assertEquals("market://" + store, nextStarted(about).getDataString());
        // no store app: the web page
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + store));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "browser.example.Browser";
        // Registers a browser for the store's https address, then turns on activity checking. From
        // then on, starting an intent that nothing resolves fails, so the second tap must fall
        // back to the web page.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.ll_rate_us).performClick();
        assertEquals(web.getDataString(), nextStarted(about).getDataString());
    }

    /** Delivers a push through the manifest's GCM receiver to the push service; the notification it shows, or null. */
    static Notification push(String action, String extra, String value) {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications, so the result reflects this push alone.
        manager.cancelAll();
        context().sendBroadcast(new Intent(action).putExtra(extra, value));
        // Lets the broadcast reach the manifest receiver. The receiver only starts the service;
        // the next line checks that service.
        idle(100);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        // Builds the service from the started intent and delivers it with flags 0 and start id 1.
        GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1).get();
        // the service's own thread handles the message; waits for it however slow the machine
        shadowOf((Looper) ReflectionHelpers.getField(gcm, "mServiceLooper")).idle();
        ShadowNotificationManager shadow = shadowOf(manager);
        // When several notifications are shown, the first one is returned. Null means the push
        // showed nothing.
        return shadow.getAllNotifications().isEmpty() ? null : shadow.getAllNotifications().get(0);
    }

    /**
     * Fires the notification's pending intent and returns the class name of the next activity
     * started. A null notification makes this throw.
     */
    static String tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The GCM receive action. Registration messages use a separate action, sent in the last test.
     */
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Test
    public void pushShowsNotificationThatOpensHubOrSplash() throws Exception {
        // Opens the hub first, so that tapping the first notification returns to a running
        // HomeActivity.
        SocialTest.home();
        Notification n = push(RECEIVE, "message", "{\"flag\":2,\"text\":\"Double credits today!\"}");
        assertEquals("Double credits today!", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(HomeActivity.class.getName(), tap(n));
        // Destroys the hub, so the second push shows how a tap behaves with the app closed: it
        // leads to the splash.
        SocialTest.hub.pause().stop().destroy();
        assertEquals(SplashNewActivity.class.getName(), tap(push(RECEIVE, "message", "{\"flag\":2,\"text\":\"Hi\"}")));
    }

    @Test
    public void pocketAndOutletPushesOpenTheirScreensOnTap() throws Exception {
        HomeActivity home = SocialTest.home();
        Notification pocketPush = push(RECEIVE, "message", "{\"flag\":0,\"text\":\"In your pocket\",\"offer_id\":\"1\"}");
        // Untapped, the push moves nothing when the hub comes back from another screen.
        SocialTest.hub.pause().resume();
        assertNull(SocialTest.fragment(home, OfferPocketFragment.class));
        pocketPush.contentIntent.send();
        // Hands the activity intent from the tap to the already running hub as a new intent, which
        // brings up the offer pocket.
        SocialTest.hub.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ListView pocket = SocialTest.fragment(home, OfferPocketFragment.class).offerPocketList.getRefreshableView();
        // The list has header and footer views, so data rows exist only once the adapter count
        // exceeds both. The first data row sits at index getHeaderViewsCount.
        waitFor("the pocket", () -> pocket.getAdapter().getCount() > pocket.getHeaderViewsCount() + pocket.getFooterViewsCount());
        View row = pocket.getAdapter().getView(pocket.getHeaderViewsCount(), null, pocket);
        assertEquals("10% off on all beverages", SocialTest.text(row, R.id.offerTitle));

        // Pizza Corner's outlet nearest the customer is its last one, Sector 8. With the app closed,
        // the tap goes through the splash, which opens a new hub.
        SocialTest.hub.pause().stop().destroy();
        assertEquals(SplashNewActivity.class.getName(), tap(push(RECEIVE, "message", "{\"flag\":13,\"text\":\"Pizza tonight\",\"offer_id\":\"10\"}")));
        // The splash itself is not run; a fresh HomeActivity is launched directly to receive the
        // outlet push.
        HomeActivity again = launch(HomeActivity.class, new Intent()).get();
        // The answer may come before the new hub first gets the focus, which then shows the outlet.
        waitFor("the outlet", () -> !Data.isDialogShowing()
                && (HomeActivity.locationDataFetched || SocialTest.fragment(again, LocationFragment.class) != null));
        // Gives the new hub window focus, the moment at which it shows the outlet if the server
        // answered first.
        again.onWindowFocusChanged(true);
        View outlet = SocialTest.fragment(again, LocationFragment.class).getView();
        assertEquals("Pizza Corner", SocialTest.text(outlet, R.id.brandName));
        assertEquals("Sector 8", SocialTest.text(outlet, R.id.brandAddress));
    }

    @Test
    public void tapSoundPlaysButtonTap() {
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        // Sets system volume to 3, so the expected playback volume is 3 over the stream maximum.
        // For example, a maximum of 15 would give 0.2.
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 3, 0);
        // init runs before playSound; the assertions read the static SoundEffects.soundPool.
        SoundEffects.getInstance().init(context());
        SoundEffects.getInstance().playSound(SoundEffects.BUTTON_TAP);
        assertTrue(shadowOf(SoundEffects.soundPool).wasResourcePlayed(R.raw.button_tap));
        // played at the system volume, as a share of its maximum
        float share = 3f / audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        assertEquals(share, shadowOf(SoundEffects.soundPool).getResourcePlaybacks(R.raw.button_tap).get(0).leftVolume, 0.001f);
    }

    @Test
    public void offerPushNeedsSessionAndUnregisterForgetsToken() {
        String offer = "{\"flag\":0,\"text\":\"New offer in your pocket\",\"offer_id\":\"7\"}";
        // With no access token stored, the offer push shows no notification. A message that is not
        // JSON shows none either.
        assertNull(push(RECEIVE, "message", offer));
        assertNull(push(RECEIVE, "message", "not json"));
        SharedPreferences pref = context().getSharedPreferences("MyPref", 0);
        // commit writes synchronously, so the next push already sees the session and device token.
        pref.edit().putString("app_access_token", "token").putString("device_token", "reg-1").commit();
        assertEquals("New offer in your pocket", push(RECEIVE, "message", offer).extras.getString(Notification.EXTRA_TEXT));
        // The shown offer push also stores its kind and offer id in MyPref; here offer_id 7
        // becomes push_offer_id "7".
        assertEquals("push_pocket_offer", pref.getString("push_type", ""));
        assertEquals("7", pref.getString("push_offer_id", ""));

        // A registration broadcast carrying unregistered with the stored id clears device_token.
        // It also broadcasts the gcm_unregistered text, taken here as the last broadcast sent.
        push("com.google.android.c2dm.intent.REGISTRATION", "unregistered", "reg-1");
        assertEquals("", pref.getString("device_token", ""));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent told = sent.get(sent.size() - 1);
        assertEquals(context().getString(R.string.gcm_unregistered), told.getStringExtra("message"));
    }
}
