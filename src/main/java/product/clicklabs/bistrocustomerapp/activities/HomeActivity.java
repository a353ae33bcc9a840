/*
 * Hosts the app's main screens: five ViewPagers with tab adapters, plus a container for single
 * fragments, switched by the section buttons. Every switch goes through clear, which records the
 * screen in static screenOpen, hides all content and re-arms the back button; showPager or
 * showFragment then shows the new screen. Fragments and API callbacks reach the hub through static
 * fields and *Fetched flags. onWindowFocusChanged reads those flags, clearing the first one set
 * and opening its screen. The hub also runs the shared location fetcher across resume and pause,
 * acts on push markers stored in preferences, and holds static helpers for logout, redeeming,
 * Facebook sharing and contact e-mails.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import java.util.ArrayList;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.adapters.FeedTabsAdapter;
import product.clicklabs.bistrocustomerapp.adapters.LeaderboardTabsAdapter;
import product.clicklabs.bistrocustomerapp.adapters.MainOffersTabsAdapter;
import product.clicklabs.bistrocustomerapp.adapters.ProfileTabsAdapter;
import product.clicklabs.bistrocustomerapp.adapters.RewardsTabsAdapter;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.enums.NearbySearchMode;
import product.clicklabs.bistrocustomerapp.enums.ScreenOpen;
import product.clicklabs.bistrocustomerapp.fragments.CheckinFragment;
import product.clicklabs.bistrocustomerapp.fragments.FreebiesFragment;
import product.clicklabs.bistrocustomerapp.fragments.FriendsFragment;
import product.clicklabs.bistrocustomerapp.fragments.LocationFragment;
import product.clicklabs.bistrocustomerapp.fragments.LocationbyOffersFragment;
import product.clicklabs.bistrocustomerapp.fragments.NearbyOffersFragment;
import product.clicklabs.bistrocustomerapp.fragments.OfferPocketFragment;
import product.clicklabs.bistrocustomerapp.model.PlacePoint;
import product.clicklabs.bistrocustomerapp.model.RewardsData;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.DeviceUniqueID;
import product.clicklabs.bistrocustomerapp.utils.LocationFetcher;
import product.clicklabs.bistrocustomerapp.utils.LocationUpdate;
import product.clicklabs.bistrocustomerapp.utils.Log;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import rmn.androidscreenlibrary.ASSL;

/**
 * The home hub every in-app screen runs in. The fragments signal it through the *Fetched flags and
 * dismiss the loading dialog; it shows what the flag names when its window gets the focus back.
 */
public class HomeActivity extends FragmentActivity implements LocationUpdate {

    /**
     * Set to the live hub in onCreate and onResume. onDestroy clears it only if it still points at
     * that instance, so other code finds either the current hub or null.
     */
    public static Activity act;
    public static boolean singleOpen = false;
    public static String brandId = "", brandName = "", brandImage = "";
    /**
     * mainOffersTabSelected is the offers tab that showOffers returns to.
     */
    public static int offerPosition = 0, mainOffersTabSelected = 0, nearbyTotalCount = 0;
    public static NearbySearchMode nearbySearchMode = NearbySearchMode.ALL;
    public static String nearbySearchString = "", nearbyCityString = "";
    /**
     * The screen now shown; the back button and tab clicks branch on it. Within this class it
     * changes only through clear.
     */
    public static ScreenOpen screenOpen = ScreenOpen.all_brands_offers;
    public static TextView userName;
    public static RelativeLayout topBar, mainOffersTabsRL;
    /**
     * Set elsewhere to ask the hub for a screen. onWindowFocusChanged checks them in this order
     * and handles only the first one set, clearing it, so two flags set together take two focus
     * gains.
     */
    public static boolean locationDataFetched, SearchResultsFetched, SearchInfoFetched, backResultsFetched,
            FeedResultsFetched, HistoryResultsFetched, brandPointsFetched, RewardsDataFetched, PremiumHistoryFetched;
    /**
     * Details used when PremiumHistoryFetched is handled: placePoint holds a recharge, used when
     * Data.RewardType is "2", and coupon holds a coupon otherwise.
     */
    public static PlacePoint placePoint;
    public static RewardsData coupon;

    /**
     * Readable only through bistroCreditHistory and bistroCreditRewards. clear hides both;
     * showHistory or showRewards then shows one.
     */
    private static TextView creditsHistory, creditsRewards;

    FrameLayout frame, container;
    Button back;
    EditText searchRes, searchCity;
    ListView citiesList;
    RelativeLayout congratsRL;
    ViewPager offersPager, feedPager, leaderboardPager, rewardsPager, historyPager, shownPager;
    /**
     * The three strip tabs; tabTitles shows as many as there are titles, up to three.
     */
    Button[] tabs = new Button[3];
    MainOffersTabsAdapter mainOffersTabsAdapter;
    FeedTabsAdapter feedTabsAdapter;
    LeaderboardTabsAdapter leaderboardTabsAdapter;
    RewardsTabsAdapter rewardsTabsAdapter;
    ProfileTabsAdapter profileTabsAdapter;
    static final String[] OFFERS_TABS = {"Nearby", "Favourites", "Top Deals"};

    public static TextView bistroCreditHistory() {
        return creditsHistory;
    }

    public static TextView bistroCreditRewards() {
        return creditsRewards;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        act = this;
        frame = (FrameLayout) findViewById(R.id.rv);
        new ASSL(this, frame, 1184, 720, false);
        container = (FrameLayout) findViewById(R.id.container);
        back = (Button) findViewById(R.id.back);
        userName = (TextView) findViewById(R.id.userName);
        userName.setText(Data.customerName);
        topBar = (RelativeLayout) findViewById(R.id.rl1);
        mainOffersTabsRL = (RelativeLayout) findViewById(R.id.mainOffersTabsRL);
        creditsHistory = (TextView) findViewById(R.id.creditsHistory);
        creditsRewards = (TextView) findViewById(R.id.creditsRewards);
        searchRes = (EditText) findViewById(R.id.searchRes);
        searchCity = (EditText) findViewById(R.id.searchCity);
        citiesList = (ListView) findViewById(R.id.citiesList);
        congratsRL = (RelativeLayout) findViewById(R.id.congratsRL);
        tabs[0] = (Button) findViewById(R.id.tab0);
        tabs[1] = (Button) findViewById(R.id.tab1);
        tabs[2] = (Button) findViewById(R.id.tab2);

        // All five adapters share the one support fragment manager. They are kept as fields
        // because showOffers, showHistory and the search code reach their fragments through them.
        mainOffersTabsAdapter = new MainOffersTabsAdapter(getSupportFragmentManager(), this);
        feedTabsAdapter = new FeedTabsAdapter(getSupportFragmentManager(), this);
        leaderboardTabsAdapter = new LeaderboardTabsAdapter(getSupportFragmentManager(), this);
        rewardsTabsAdapter = new RewardsTabsAdapter(getSupportFragmentManager(), this);
        profileTabsAdapter = new ProfileTabsAdapter(getSupportFragmentManager(), this);
        offersPager = pager(R.id.offersPager, mainOffersTabsAdapter);
        feedPager = pager(R.id.feedPager, feedTabsAdapter);
        leaderboardPager = pager(R.id.leaderboardPager, leaderboardTabsAdapter);
        rewardsPager = pager(R.id.rewardsPager, rewardsTabsAdapter);
        historyPager = pager(R.id.historyPager, profileTabsAdapter);

        // page is copied into a final local for the listener, so tab i selects page i of whichever
        // pager is shown.
        for (int i = 0; i < tabs.length; i++) {
            final int page = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check-in screen shows the offers' strip: a tap there shows the offers.
                    if (screenOpen == ScreenOpen.checkin) {
                        showOffers();
                    }
                    // shownPager is first set by the showOffers call at the end of onCreate,
                    // before any tab tap can arrive.
                    shownPager.setCurrentItem(page);
                }
            });
        }
        section(R.id.sectionOffers, new Runnable() { public void run() { showOffers(); } });
        section(R.id.sectionFeed, new Runnable() { public void run() { showFeed(); } });
        section(R.id.sectionLeaderboard, new Runnable() { public void run() {
            showPager(leaderboardPager, ScreenOpen.leaderboard, "Friends", "Brands", "Local"); } });
        section(R.id.sectionRewards, new Runnable() { public void run() { showRewards(); } });
        section(R.id.sectionHistory, new Runnable() { public void run() { showHistory(); } });
        section(R.id.sectionPocket, new Runnable() { public void run() { showPocket(); } });
        section(R.id.sectionCheckin, new Runnable() { public void run() {
            showFragment(new CheckinFragment(), ScreenOpen.checkin);
            tabTitles(OFFERS_TABS); } });
        section(R.id.sectionFreebies, new Runnable() { public void run() { showFragment(new FreebiesFragment(), ScreenOpen.reward); } });
        // Friends records ScreenOpen.leaderboard and Freebies records ScreenOpen.reward. The back
        // button treats both like any screen other than offers or congratulations, so it returns
        // to the offers.
        section(R.id.sectionFriends, new Runnable() { public void run() { showFragment(new FriendsFragment(), ScreenOpen.leaderboard); } });
        section(R.id.sectionInvite, new Runnable() { public void run() { startActivity(new Intent(HomeActivity.this, InviteFriends.class)); } });
        section(R.id.sectionAbout, new Runnable() { public void run() { startActivity(new Intent(HomeActivity.this, AboutUsActivity.class)); } });

        searchRes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters the nearby list as the text changes. nearbyAdapter returns null until
                // that list has its adapter, and typing is then ignored.
                NearbyOffersFragment.NearbyOffersAdapter adapter = nearbyAdapter();
                if (adapter != null) {
                    adapter.search(s.toString());
                }
            }
        });
        searchCity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // City suggestions show only while the field has focus and Data.cities holds at
                // least one city.
                citiesList.setVisibility(hasFocus && !Data.cities.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
        citiesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes Data.cities directly, so the list's rows must be in Data.cities
                // order.
                nearbyCityString = Data.cities.get(position).CityName;
                searchCity.setText(nearbyCityString);
                citiesList.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.searchBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed texts, empty strings for empty fields, go to the hub's statics and
                // to Data before the nearby fragment searches with them.
                nearbySearchString = searchRes.getText().toString().trim();
                nearbyCityString = searchCity.getText().toString().trim();
                Data.Restaurant = nearbySearchString;
                Data.City = nearbyCityString;
                citiesList.setVisibility(View.GONE);
                mainOffersTabsAdapter.getNearbyOffersFragment().searchData(true);
            }
        });
        // showOffers runs first so the hub always has a screen and a shownPager; a pending push
        // may then replace that screen.
        showOffers();
        openPush();
    }

    ViewPager pager(int id, PagerAdapter adapter) {
        ViewPager viewPager = (ViewPager) findViewById(id);
        viewPager.setAdapter(adapter);
        return viewPager;
    }

    void section(int id, final Runnable show) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show.run();
            }
        });
    }

    /**
     * Walks from the offers adapter to the nearby fragment's list. That list's adapter may be
     * wrapped in a HeaderViewListAdapter, so the wrapper is removed before the type check, and any
     * other adapter type gives null.
     */
    NearbyOffersFragment.NearbyOffersAdapter nearbyAdapter() {
        NearbyOffersFragment fragment = mainOffersTabsAdapter.nearbyOffersFragment;
        if (fragment == null || fragment.nearbyOffersList == null) {
            return null;
        }
        ListAdapter adapter = fragment.nearbyOffersList.getRefreshableView().getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof NearbyOffersFragment.NearbyOffersAdapter ? (NearbyOffersFragment.NearbyOffersAdapter) adapter : null;
    }

    /** The search fields while they hold text, else null. */
    public EditText searchResEdit() {
        // Returns null for an empty field, so callers test for null instead of reading the text.
        return searchRes.getText().length() > 0 ? searchRes : null;
    }

    public EditText searchCityEdit() {
        return searchCity.getText().length() > 0 ? searchCity : null;
    }

    public void emptySearchBar() {
        searchRes.setText("");
        searchCity.setText("");
        citiesList.setVisibility(View.GONE);
    }

    /** Hides every content view and gives the back button back to the hub. */
    void clear(ScreenOpen screen) {
        // A null screen keeps the current screenOpen; onWindowFocusChanged passes null when it
        // shows the location fragments.
        if (screen != null) {
            screenOpen = screen;
        }
        for (ViewPager viewPager : new ViewPager[]{offersPager, feedPager, leaderboardPager, rewardsPager, historyPager}) {
            viewPager.setVisibility(View.GONE);
        }
        // The fragment in the container is removed and the removal applied at once, so a fragment
        // shown next by showFragment lands in an empty container.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        if (shown != null) {
            getSupportFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
        // The outlet and check-in screens stop the shared fetcher when they go; the hub keeps it running.
        if (Data.gps != null) {
            // connect is called on each switch, so the fetcher runs again after a screen that
            // stopped it.
            Data.gps.connect();
        }
        container.setVisibility(View.GONE);
        congratsRL.setVisibility(View.GONE);
        findViewById(R.id.searchBar).setVisibility(View.GONE);
        citiesList.setVisibility(View.GONE);
        mainOffersTabsRL.setVisibility(View.GONE);
        creditsHistory.setVisibility(View.GONE);
        creditsRewards.setVisibility(View.GONE);
        // A new handler is set on each switch, but it reads screenOpen only when clicked.
        // Congratulations goes to history, any screen other than the offers goes to the offers,
        // and the offers screen finishes the hub.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (screenOpen == ScreenOpen.congratulations) {
                    showHistory();
                } else if (screenOpen != ScreenOpen.all_brands_offers) {
                    showOffers();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * For example, showFeed passes two titles, so the strip shows tabs 0 and 1 and hides tab 2.
     * showRewards passes one, so the strip stays hidden.
     */
    void showPager(ViewPager viewPager, ScreenOpen screen, String... titles) {
        clear(screen);
        shownPager = viewPager;
        viewPager.setVisibility(View.VISIBLE);
        mainOffersTabsRL.setVisibility(titles.length > 1 ? View.VISIBLE : View.GONE);
        tabTitles(titles);
    }

    /** Shows one strip tab per title. */
    void tabTitles(String... titles) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setVisibility(i < titles.length ? View.VISIBLE : View.GONE);
            if (i < titles.length) {
                tabs[i].setText(titles[i]);
            }
        }
    }

    void showFragment(Fragment fragment, ScreenOpen screen) {
        clear(screen);
        container.setVisibility(View.VISIBLE);
        // replace keeps at most one fragment in the container, and commitAllowingStateLoss lets
        // the change go through even after state is saved. Pending transactions run at once so the
        // fragment is attached before the caller uses it, as showPocket does.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    public void showOffers() {
        showPager(offersPager, ScreenOpen.all_brands_offers, OFFERS_TABS);
        findViewById(R.id.searchBar).setVisibility(View.VISIBLE);
        // Returns to the offers tab last selected.
        offersPager.setCurrentItem(mainOffersTabSelected);
        // Fragments already attached reload their lists; before the pager creates them, the null
        // and isAdded checks skip the reload.
        if (mainOffersTabsAdapter.nearbyOffersFragment != null && mainOffersTabsAdapter.nearbyOffersFragment.isAdded()) {
            mainOffersTabsAdapter.nearbyOffersFragment.refreshData();
        }
        if (mainOffersTabsAdapter.favouriteFragment != null && mainOffersTabsAdapter.favouriteFragment.isAdded()) {
            // An outlet marked or unmarked as a favourite asks for the list again.
            if (Data.favoriteFetched) {
                mainOffersTabsAdapter.favouriteFragment.refreshData();
            } else {
                mainOffersTabsAdapter.favouriteFragment.fetchFavorite(true);
            }
        }
    }

    public void showFeed() {
        showPager(feedPager, ScreenOpen.feed, "Near Me", "Friends");
    }

    public void showRewards() {
        showPager(rewardsPager, ScreenOpen.reward, "Rewards");
        creditsRewards.setVisibility(View.VISIBLE);
    }

    /** The pocket, loaded afresh from the profile. */
    public void showPocket() {
        // A new fragment each time; its profile request is made only after showFragment has
        // attached it.
        OfferPocketFragment pocket = new OfferPocketFragment();
        showFragment(pocket, ScreenOpen.profile);
        pocket.profileDataAsync(false);
    }

    public void showHistory() {
        showPager(historyPager, ScreenOpen.history, "Credits", "Rewards");
        creditsHistory.setVisibility(View.VISIBLE);
        // Pending pager transactions run first, then the fetches are posted to the pager's queue
        // so they run after it. Each fetch is skipped if the adapter has not created that
        // fragment.
        getSupportFragmentManager().executePendingTransactions();
        historyPager.post(new Runnable() {
            @Override
            public void run() {
                if (profileTabsAdapter.offerHistoryFragment != null) {
                    profileTabsAdapter.offerHistoryFragment.fetchHistoryData(false);
                }
                if (profileTabsAdapter.rewardsHistoryFragment != null) {
                    profileTabsAdapter.rewardsHistoryFragment.fetchPremiumRewards(false);
                }
            }
        });
    }

    /** The congratulations screen for the redeemed offer. */
    void showCongratulations(String offerTitle, String brand) {
        clear(ScreenOpen.congratulations);
        // The text follows, e.g. offer "Free Coffee" and brand "Cafe" give "Congratulations! You
        // have redeemed Free Coffee at Cafe."; a null or empty brand drops the " at" part.
        congratsRL.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.congratsText)).setText("Congratulations! You have redeemed " + offerTitle
                + (brand == null || brand.length() == 0 ? "" : " at " + brand) + ".");
        // An image load error is only logged; the screen still shows its text.
        try {
            ImageLoader.getInstance().displayImage(Data.congrats_image, (ImageView) findViewById(R.id.congratsImage));
        } catch (Exception e) {
            Log.e("congrats", "" + e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only a gain of focus acts, e.g. when a dialog over the hub is dismissed.
        if (!hasFocus) {
            return;
        }
        if (locationDataFetched) {
            locationDataFetched = false;
            showFragment(new LocationFragment(), null);
        } else if (SearchResultsFetched) {
            SearchResultsFetched = false;
            showFragment(new LocationbyOffersFragment(), null);
        } else if (SearchInfoFetched) {
            SearchInfoFetched = false;
            showOffers();
            ApiCalls.dialogPopup(this, "No results found for your search.");
        } else if (backResultsFetched) {
            backResultsFetched = false;
            showOffers();
        } else if (FeedResultsFetched) {
            FeedResultsFetched = false;
            showFeed();
        } else if (HistoryResultsFetched) {
            HistoryResultsFetched = false;
            showHistory();
        } else if (brandPointsFetched) {
            brandPointsFetched = false;
            startActivity(new Intent(this, BrandPointsActivity.class));
        } else if (RewardsDataFetched) {
            RewardsDataFetched = false;
            showRewards();
        } else if (PremiumHistoryFetched) {
            PremiumHistoryFetched = false;
            // A recharge reward opens the recharge status screen with the stored details.
            // Otherwise a stored coupon is shown as name, code and PIN in a popup. With neither,
            // nothing is shown.
            if ("2".equals(Data.RewardType) && placePoint != null) {
                startActivity(new Intent(this, RechargeStatusActivity.class)
                        .putExtra("Phone", placePoint.Mobile).putExtra("transactionId", placePoint.TransactionId)
                        .putExtra("Amount", placePoint.RechargeAmount).putExtra("Status", placePoint.Status)
                        .putExtra("Operator", placePoint.Operator).putExtra("OperatorType", placePoint.OperatorType)
                        .putExtra("Type", placePoint.Type).putExtra("Date", placePoint.Date));
            } else if (coupon != null) {
                ApiCalls.dialogPopup(this, coupon.Name + "\nCoupon code: " + coupon.CouponCode + "\nPIN: " + coupon.Pin);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key behaves exactly like the on-screen back button set by clear.
        back.performClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results go to the active Facebook session, which uses them to complete a login such as
        // the one facebookShareClick can start.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        act = this;
        // One LocationFetcher is shared through Data.gps. It is created on the first resume and
        // connected on every resume, and onPause calls destroy on it.
        if (Data.gps == null) {
            Data.gps = new LocationFetcher(this, 1000, 1);
        }
        Data.gps.connect();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openPush();
    }

    /**
     * Opens what a tapped push left its markers for (GCMIntentService): the pocket for a pocket offer,
     * the nearest outlet of the offer's brand for an outlet push. The markers are removed.
     */
    void openPush() {
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        // The markers are read before the removal below, so a later onCreate or onNewIntent does
        // not act on the same push again.
        boolean pocket = Data.SP_PUSH_POCKET_OFFER.equals(pref.getString(Data.SP_PUSH_TYPE, ""));
        boolean outlet = "yes".equals(pref.getString(Data.SP_PUSH_BRAND_LOCATION_OPEN, ""));
        String offerId = pref.getString(Data.SP_PUSH_BLO_BRAND_ID, "");
        pref.edit().remove(Data.SP_PUSH_TYPE).remove(Data.SP_PUSH_PO_OFFER_ID)
                .remove(Data.SP_PUSH_BRAND_LOCATION_OPEN).remove(Data.SP_PUSH_BLO_BRAND_ID).commit();
        // The two checks are independent: with both markers set, the pocket is shown and the
        // nearest-outlet request is still made.
        if (pocket) {
            showPocket();
        }
        if (outlet) {
            Data.showLoadingDialog(this, "Loading...");
            // Sends the brand id from the push with the last known Data coordinates;
            // ApiCalls.locationCallback handles the reply.
            RestClient.getApiService(this).NearestLocation(Data.appAccessToken, offerId, "" + Data.latitude, "" + Data.longitude,
                    ApiCalls.locationCallback(this));
        }
    }

    @Override
    protected void onPause() {
        if (Data.gps != null) {
            // Data.gps is left non-null, so onResume calls connect on the same object again.
            Data.gps.destroy();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Another hub may already have set act in its onResume, so only this instance's own
        // reference is cleared.
        if (act == this) {
            act = null;
        }
        ASSL.closeActivity(frame);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location, int priority) {
        // Stored in Data so requests such as RedeemOffer and NearestLocation send the latest fix.
        Data.latitude = location.getLatitude();
        Data.longitude = location.getLongitude();
    }

    /**
     * Ends the session (flag 401 or a refused update) and returns to the login screen.
     */
    public static void logoutUser(Activity activity) {
        // Removes the token, login and cache keys from MyPref, resets Data, and closes any
        // Facebook session, clearing its token. LoginActivity then starts in a fresh task, so back
        // cannot return to the signed-in screens.
        SharedPreferences.Editor editor = activity.getSharedPreferences("MyPref", MODE_PRIVATE).edit();
        for (String key : new String[]{Data.SP_APP_ACCESS_TOKEN, "login_via", "facebook_id", "facebook_access_token",
                "user_email", "cacheNearbyResponse", "cacheFavResponse", "cacheTopDealResponse", "cacheUpdateVersion"}) {
            editor.remove(key);
        }
        editor.commit();
        Data.clearDataVariables();
        Data.premiumFetched = Data.freebiesFetched = false;
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Redeems the offer on the server and shows the congratulations screen.
     */
    public static void verifyRedeemAPI(final FragmentActivity activity, String brandId, String locationId, String offerId,
                                       final String offerTitle, final String brandName) {
        // Offline, only the no-network popup shows and no request is made.
        if (!AppStatus.getInstance(activity).isOnline(activity)) {
            ApiCalls.dialogNoNetPopup(activity, Data.errorMessage);
            return;
        }
        Data.showLoadingDialog(activity, "Redeeming...");
        SharedPreferences prefs = activity.getSharedPreferences("MyPref", MODE_PRIVATE);
        // The token comes from MyPref, and the device token and unique id go with the offer,
        // outlet and current coordinates.
        RestClient.getApiService(activity).RedeemOffer(prefs.getString(Data.SP_APP_ACCESS_TOKEN, ""), brandId, offerId,
                "" + Data.latitude, "" + Data.longitude, "1", locationId, prefs.getString("device_token", ""),
                DeviceUniqueID.getUniqueId(activity), new Callback<String>() {
                    @Override
                    public void success(String s, Response response) {
                        Data.dismissLoadingDialog();
                        try {
                            JSONObject jObj = new JSONObject(s);
                            // A reply with a non-null "error" is a failure: flag 401 ends the
                            // session, and any other flag shows the error text.
                            if (!jObj.isNull("error")) {
                                int flag = jObj.getInt("flag");
                                if (flag == 401) {
                                    logoutUser(activity);
                                } else {
                                    ApiCalls.dialogPopup(activity, jObj.getString("error"));
                                }
                            } else {
                                // The server's redeem_count is used when present; otherwise the
                                // local count goes up by one, e.g. 4 becomes 5.
                                Data.redeem_counter = jObj.optInt("redeem_count", Data.redeem_counter + 1);
                                // Only a hub can show the congratulations screen; from another
                                // activity the count still updates but no screen changes.
                                if (activity instanceof HomeActivity) {
                                    ((HomeActivity) activity).showCongratulations(offerTitle, brandName);
                                }
                            }
                        } catch (Exception e) {
                            // Any parse error, such as an error reply without a flag, ends in the
                            // generic server error popup.
                            ApiCalls.dialogPopup(activity, "Server error. Please try again later.");
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Data.dismissLoadingDialog();
                        ApiCalls.dialogNoNetPopup(activity, Data.errorMessage);
                    }
                });
    }

    /**
     * Posts LocationFragment.offerSelectedForPost at LocationFragment.shareBrandName to Facebook.
     */
    public static void facebookShareClick(final Activity activity) {
        Session session = Session.getActiveSession();
        // With no open session, one is opened with login UI allowed, and the dialog is built with
        // whatever session results.
        if (session == null || !session.isOpened()) {
            session = Session.openActiveSession(activity, true, null);
        }
        Bundle params = new Bundle();
        params.putString("name", LocationFragment.shareBrandName);
        // Caption and description are added only when an offer is selected; the name is always
        // put, even if null.
        if (LocationFragment.offerSelectedForPost != null) {
            params.putString("caption", LocationFragment.offerSelectedForPost.offerTitle);
            params.putString("description", LocationFragment.offerSelectedForPost.offerDesc);
        }
        new WebDialog.FeedDialogBuilder(activity, session, params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                // A post_id means the post was made. A cancel exception, or a null error without a
                // post_id, counts as cancelled; any other error gets the failure popup.
                if (error == null && values != null && values.getString("post_id") != null) {
                    ApiCalls.dialogPopup(activity, "The offer has been shared on Facebook.");
                } else if (error instanceof FacebookOperationCanceledException || error == null) {
                    ApiCalls.dialogPopup(activity, "Sharing cancelled.");
                } else {
                    ApiCalls.dialogPopup(activity, "Could not share on Facebook. Please try again later.");
                }
            }
        }).build().show();
    }

    /**
     * The e-mail addresses of the device's contacts; never null.
     */
    public static ArrayList<String> getNameEmailDetails(Activity activity) {
        ArrayList<String> emails = new ArrayList<>();
        try {
            // Reads only the e-mail column of every contact e-mail row.
            Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.DATA}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String email = cursor.getString(0);
                    // Null values and repeats are skipped, so each address appears once, in
                    // first-seen order.
                    if (email != null && !emails.contains(email)) {
                        emails.add(email);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            // Any exception is logged, and the addresses read so far are returned, possibly none.
            Log.e("contacts", "" + e);
        }
        return emails;
    }
}
