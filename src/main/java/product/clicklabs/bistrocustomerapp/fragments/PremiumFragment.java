/*
 * Shows the user's premium rewards in a pull-to-refresh list and runs the server calls behind it.
 * fetchPremiumData sends the stored access token, parses the reply into the shared
 * Data.premiumData and Data.freebiesData lists, and then calls refreshList, which rebuilds
 * PremiumAdapter over Data.premiumData and shows or hides the empty-state header. Tapping a row
 * calls fetchListRewardsAsync, which fills Data.premiumRewards and then opens the offers screen or
 * the recharge screen, depending on the row's recharge flag. fetchBrandPointsAsync and the static
 * showqrcodeDialog are entry points for other callers; nothing in this class calls them. Results
 * are kept in static fields of Data, HomeActivity and BrandPointsActivity rather than in the
 * fragment, so other screens see what a fetch here produced.
 */
package product.clicklabs.bistrocustomerapp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.activities.BrandPointsActivity;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.PremiumOffersActivity;
import product.clicklabs.bistrocustomerapp.activities.RechargeActivity;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.config.ConfigNew;
import product.clicklabs.bistrocustomerapp.model.BrandPoints;
import product.clicklabs.bistrocustomerapp.model.PlacePoint;
import product.clicklabs.bistrocustomerapp.model.Premium;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.UILOptions;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rmn.androidscreenlibrary.ASSL;

public class PremiumFragment extends Fragment {

    /**
     * Root layout of the fragment, forced to fill its parent before it is passed to ASSL.DoMagic.
     */
    LinearLayout frame;
    /**
     * The pull-to-refresh wrapper; the header view and the adapter both go on the ListView it
     * wraps.
     */
    public PullToRefreshListView premiumList;
    ProgressBar load;
    private ImageView rewardsImg;
    TextView rewardText;
    /**
     * rewards_layout sits inside the list header and is shown only when refreshList finds
     * Data.premiumData empty.
     */
    RelativeLayout rewards_layout, noPointsRL;
    /**
     * Replaced with a new instance on every refreshList, so code must not keep a reference to an
     * older adapter.
     */
    PremiumAdapter premiumAdapter;

    /**
     * Builds the list with its header, wires pull-to-refresh, and starts a fetch only while
     * Data.premiumFetched is false. That flag becomes true only after a successful parse in
     * fetchPremiumData, so a later view creation reuses what is already in Data.premiumData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_premium, container, false);

        frame = (LinearLayout) rootView.findViewById(R.id.frame);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ASSL.DoMagic(frame);

        premiumList = (PullToRefreshListView) rootView.findViewById(R.id.premiumList);
        load = (ProgressBar) rootView.findViewById(R.id.load);
        load.setVisibility(View.GONE);
        // Cleared so that onResume does not treat a 401 from an earlier session as still current.
        Data.invalidAccessToken = "";

        LinearLayout viewPP = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.rewards_list_screen, null);
        ListView lv = premiumList.getRefreshableView();
        lv.addHeaderView(viewPP);
        viewPP.setLayoutParams(new AbsListView.LayoutParams(720, AbsListView.LayoutParams.WRAP_CONTENT));
        ASSL.DoMagic(viewPP);
        rewardsImg = (ImageView) viewPP.findViewById(R.id.rewards_img);
        rewardText = (TextView) viewPP.findViewById(R.id.reward_text);
        rewardText.setTypeface(Data.mediumFont(getActivity()));
        rewards_layout = (RelativeLayout) viewPP.findViewById(R.id.rewards_layout);
        rewards_layout.setVisibility(View.GONE);

        // The adapter reads Data.premiumData directly, so until a fetch finishes it shows whatever
        // an earlier fetch left there.
        premiumAdapter = new PremiumAdapter();
        premiumList.setAdapter(premiumAdapter);

        premiumList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Reset here so that onResume refetches only if this flag is set to true again before the
        // fragment resumes.
        Data.backButtonPressed = false;
        premiumList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                fetchPremiumData();
                premiumList.onRefreshComplete();
            }
        });
        Log.e("Data.premiumFetched", "=" + Data.premiumFetched);
        if (!Data.premiumFetched) {
            // Fetch fresh allpoints data
            rewards_layout.setVisibility(View.GONE);
            fetchPremiumData();
        }

        return rootView;
    }


    @Override
    public void onPause() {
        rewards_layout.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the refetch when the last rewards call ended in a 401 whose error text equals that
        // phrase in any letter case, because that path has already logged the user out. Otherwise
        // it refetches only after Data.backButtonPressed was set.
        if (!Data.invalidAccessToken.toLowerCase(Locale.getDefault()).equalsIgnoreCase("invalid access token")) {
            if (Data.backButtonPressed)
                fetchPremiumData();
        }
    }

    /**
     * Run on the success path of fetchPremiumData after the lists are filled. Only
     * Data.premiumData decides the empty state; freebies alone do not hide the empty-state header.
     */
    public void refreshList() {
        if (Data.premiumData.size() == 0) {
            // Show no points available page here
            rewards_layout.setVisibility(View.VISIBLE);
        } else {
            rewards_layout.setVisibility(View.GONE);
        }
        // A fresh adapter is installed rather than only notifying the old one, so the list
        // restarts from the current Data.premiumData.
        premiumAdapter = new PremiumAdapter();
        premiumList.setAdapter(premiumAdapter);
        premiumAdapter.notifyDataSetChanged();
        // Reads the value fetchPremiumData copied from the reply just before this call; for
        // "points": 250 the label reads "Bistro Credits: 250".
        HomeActivity.bistroCreditRewards().setText("Bistro Credits: "+Data.profileData.userPoints);
    }

    /* fetches rewards list*/
    public void fetchPremiumData() {

        if (AppStatus.getInstance(HomeActivity.act).isOnline(HomeActivity.act)) {
            // Dismisses any dialog still open so that only one loading dialog shows; both
            // callbacks dismiss the one shown here.
            if (Data.isDialogShowing()) {
                Data.dismissLoadingDialog();
            }
            // If showing the dialog throws, the exception is only printed and the request still
            // goes out.
            try {
                Data.showLoadingDialog(HomeActivity.act, "Loading...");
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // The token comes from the "MyPref" preferences under app_access_token; when it is
            // absent, an empty string is sent.
            String acctoken = HomeActivity.act.getSharedPreferences("MyPref", HomeActivity.act.MODE_PRIVATE)
                    .getString("app_access_token", "");
            RestClient.getApiService(HomeActivity.act).RewardsScreen(acctoken, new Callback<String>() {
                JSONObject jObj;

                @Override
                public void success(String s, Response response) {
                    Log.e("Server response me", "response = " + response);

                    try {

                        jObj = new JSONObject(s);

                        // A non-null "error" key marks a failed call, and "flag" picks the
                        // message. On this path the lists and Data.premiumFetched stay as they
                        // were.
                        if (!jObj.isNull("error")) {

                            int flag = jObj.getInt("flag");
                            if (flag == 400) {
                                Data.invalidAccessToken = "";
                                ApiCalls.dialogPopup(HomeActivity.act, "Oops! Something went wrong. Please try again later.");

                            } else if (flag == 401) {
                                String message = jObj.getString("error");
                                Data.invalidAccessToken = message;
                                HomeActivity.logoutUser(HomeActivity.act);

                            } else if (flag == 402) {
                                ApiCalls.dialogPopup(HomeActivity.act, "Your request cannot be executed. Please try again later.");

                            } else if (flag == 403) {
                                Data.invalidAccessToken = "";
                                String message = jObj.getString("error");
                                ApiCalls.dialogPopup(HomeActivity.act, message);

                            } else {
                                Data.invalidAccessToken = "";
                                ApiCalls.dialogPopup(HomeActivity.act, "Some error occurred. Please try again later");
                            }
                        } else {
                            Data.invalidAccessToken = "";
                            // "points" and "is_email_verified" are required; if either is missing,
                            // control goes to the outer catch and the "Server error" popup.
                            Data.credits = jObj.getInt("points");
                            Data.is_email_verified = jObj.getString("is_email_verified");
                            // A missing "rewards" key, or one that is not an array, leaves points
                            // null. The lists are then cleared and stay empty, and the empty-state
                            // header appears.
                            JSONArray points = null;
                            try {
                                points = jObj.getJSONArray("rewards");
                            } catch (Exception e1) {

                            }

                            // Both lists are cleared before parsing. A missing key inside an entry
                            // throws into the outer catch, which leaves only the entries parsed
                            // before it and tells the list of them.
                            Data.premiumData.clear();
                            Data.freebiesData.clear();
                            if (points != null && points.length() > 0) {

                                for (int i = 0; i < points.length(); i++) {

                                    String rewardName = (points.getJSONObject(i).getString("name") + "");
                                    String rewardImage = (points.getJSONObject(i).getString("image") + "");
                                    String rewardbrandId = ("" + points.getJSONObject(i).getInt("tb_reward_brand_id") + "");
                                    String ReqdCredits;
                                    // A JSON null is JSONObject.NULL, which equals null, so
                                    // {"required_credit": null} gives "0", while 150 gives "150".
                                    // A missing key throws instead.
                                    if (!points.getJSONObject(i).get("required_credit").equals(null)) {
                                        ReqdCredits = "" + points.getJSONObject(i).getInt("required_credit") + "";

                                    } else {
                                        ReqdCredits = "0";
                                    }

                                    // The counts are kept as strings because Premium takes
                                    // strings. is_recharge later decides which screen a tap opens.
                                    String isRechargePossible = ("" + points.getJSONObject(i).getInt("is_recharge") + "");
                                    String freebiesCount = ("" + points.getJSONObject(i).getInt("freebies") + "");
                                    String premiumCount = ("" + points.getJSONObject(i).getInt("premium") + "");

                                    // One reward can appear in both lists. With premium 2 and
                                    // freebies 1, a premium entry with counts "2"/"0" and a
                                    // freebie entry with "0"/"1" are added; a reward with both
                                    // counts at 0 is dropped.
                                    if (Integer.parseInt(premiumCount) > 0) {
                                        Premium premium = new Premium(rewardName, rewardImage, isRechargePossible,
                                                rewardbrandId, premiumCount, "0", ReqdCredits);
                                        Data.premiumData.add(premium);
                                    }

                                    if (Integer.parseInt(freebiesCount) > 0) {
                                        Premium premium = new Premium(rewardName, rewardImage, isRechargePossible,
                                                rewardbrandId, "0", freebiesCount, ReqdCredits);
                                        Data.freebiesData.add(premium);
                                    }

                                }

                            }
                            // Mirrored into the profile so that refreshList's label and the extras
                            // passed to later screens show the new balance.
                            Data.profileData.userPoints = String.valueOf(Data.credits);
                            refreshList();
                            // Set only after refreshList returns, so if the UI update throws, the
                            // flag stays false and the next view creation fetches again.
                            Data.premiumFetched = true;

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        premiumAdapter.notifyDataSetChanged();
                        // The same message is shown for any parse or UI failure on the success
                        // path.
                        ApiCalls.dialogPopup(HomeActivity.act, "Server error. Please try again later.");
                    }

                    // Runs after the success path and after every error path, so the dialog closes
                    // even when an error popup was shown.
                    Data.dismissLoadingDialog();
                }

                @Override
                public void failure(RetrofitError error) {

                    // Transport or HTTP failures leave both lists and Data.premiumFetched
                    // untouched.
                    Data.dismissLoadingDialog();
                    ApiCalls.dialogNoNetPopup(HomeActivity.act, Data.errorMessage);
                }
            });
        } else {
            ApiCalls.dialogNoNetPopup(HomeActivity.act, Data.errorMessage);
        }
    }

    /**
     * Fetches one brand's points history at one location and stores it in
     * BrandPointsActivity.brandPoints, setting HomeActivity.brandPointsFetched; it opens no screen
     * itself. It calls getActivity throughout, so the fragment must be attached both when it is
     * called and when the reply arrives. Unlike fetchPremiumData, a 401 here logs out without
     * storing the error text.
     */
    public void fetchBrandPointsAsync(final String brandId, final String locationId) {
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {

            if (Data.isDialogShowing()) {
                Data.dismissLoadingDialog();
            }
            Data.showLoadingDialog(getActivity(), "Loading...");

            String acctoken = getActivity().getSharedPreferences("MyPref", getActivity().MODE_PRIVATE)
                    .getString("app_access_token", "");
            RestClient.getApiService(getActivity()).BrandPoints(acctoken, brandId, locationId,
                    new Callback<String>() {
                        JSONObject jObj;

                        @Override
                        public void success(String s, Response response) {
                            Log.e("Server response", "response = " + response);
                            String message = "";
                            try {
                                jObj = new JSONObject(s);
                                if (!jObj.isNull("error")) {

                                    int flag = jObj.getInt("flag");
                                    if (flag == 400) {
                                        ApiCalls.dialogPopup(getActivity(), "Oops! Something went wrong. Please try again later.");

                                    } else if (flag == 401) {
                                        HomeActivity.logoutUser(getActivity());

                                    } else if (flag == 402) {
                                        ApiCalls.dialogPopup(getActivity(), "Your request cannot be executed. Please try again later.");

                                    } else if (flag == 403) {
                                        message = jObj.getString("error");
                                        ApiCalls.dialogPopup(getActivity(), message);

                                    } else {
                                        ApiCalls.dialogPopup(getActivity(), "Some error occurred. Please try again later");
                                    }

                                } else {
                                    // Both totals are required; a missing one sends control to the
                                    // outer catch and the "Network error" popup, and brandPoints
                                    // is left unchanged.
                                    int totalPoints = jObj.getInt("total_points");
                                    int numberOfPoints = jObj.getInt("number_of_points");
                                    JSONArray points = null;
                                    try {

                                        points = jObj.getJSONArray("points");
                                    } catch (Exception e) {
                                    }
                                    ArrayList<PlacePoint> brandPointsAL = new ArrayList<PlacePoint>();
                                    String brandName = "";

                                    if (points != null && points.length() > 0) {
                                        for (int i = 0; i < points.length(); i++) {
                                            String rewardId = ("" + points.getJSONObject(i).getInt("reward_id") + "");
                                            // The brand id comes from the argument, not from the
                                            // entry, and locationId is likewise copied into each
                                            // PlacePoint.
                                            String pointBrandId = ("" + brandId);

                                            String rewardPoints = ("" + points.getJSONObject(i).getInt("reward_points") + "");
                                            String rewardType = ("" + points.getJSONObject(i).getInt("reward_type") + "");
                                            String deductedPoints = ("" + points.getJSONObject(i).getInt("points_deducted") + "");
                                            String datetime = points.getJSONObject(i).getString("datetime");
                                            String pointBrandName = points.getJSONObject(i).getString("brand_name");
                                            String brandImage = points.getJSONObject(i).getString("brand_image");

                                            // transaction_id and offer_title are optional per
                                            // entry and default to "" and "Offer"; a missing key
                                            // here only prints the exception.
                                            String transactionId = "";
                                            try {
                                                transactionId = points.getJSONObject(i).getString("transaction_id");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            String offerTitle = "Offer";
                                            try {
                                                offerTitle = points.getJSONObject(i).getString("offer_title");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // After the loop, brandName holds the last entry's
                                            // brand_name, or "" when there are no entries.
                                            brandName = pointBrandName;


                                            PlacePoint placePoint = new PlacePoint(rewardId, pointBrandId, locationId, rewardPoints,
                                                    deductedPoints, rewardType, datetime, brandImage, pointBrandName, transactionId,
                                                    offerTitle);

                                            brandPointsAL.add(placePoint);
                                        }

                                    }

                                    // location_name is optional; when it is missing, the last
                                    // brand name stands in its place.
                                    String locationName = brandName;
                                    try {
                                        locationName = jObj.getString("location_name");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Replaced even when the points list is empty, so a brand with
                                    // no history gets an empty BrandPoints rather than stale data.
                                    BrandPointsActivity.brandPoints = new BrandPoints(brandName, locationName,
                                            totalPoints, numberOfPoints, brandPointsAL);

                                    HomeActivity.brandPointsFetched = true;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                ApiCalls.dialogPopup(getActivity(), "Network error. Please try again later.");
                            }

                            Data.dismissLoadingDialog();
                        }

                        @Override
                        public void failure(RetrofitError error) {

                            Data.dismissLoadingDialog();

                            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
                        }
                    });
        } else {

            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);

        }
    }

    /* fetches rewards offers list*/
    public void fetchListRewardsAsync(final String RewardbrandId, final String RewardURL, final String RewardName, final String RechargePossible, final String Credits) {
        // Loads the offers for the tapped reward brand, then opens the next screen from the
        // success path. RewardURL, RechargePossible and Credits come from the tapped row and are
        // used only to choose and fill that screen. Like fetchBrandPointsAsync, it needs the
        // fragment attached when the reply arrives.
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {

            if (Data.isDialogShowing()) {
                Data.dismissLoadingDialog();
            }
            Data.showLoadingDialog(getActivity(), "Loading...");

            String acctoken = getActivity().getSharedPreferences("MyPref", getActivity().MODE_PRIVATE)
                    .getString("app_access_token", "");

            RestClient.getApiService(getActivity()).RewardOffers(acctoken, RewardbrandId, "1",
                    new Callback<String>() {
                        JSONObject jObj;

                        @Override
                        public void success(String s, Response response) {
                            Log.e("Server response", "response = " + response);
                            String message = "";
                            try {
                                jObj = new JSONObject(s);
                                if (!jObj.isNull("error")) {

                                    int flag = jObj.getInt("flag");
                                    if (flag == 400) {
                                        ApiCalls.dialogPopup(getActivity(), "Oops! Something went wrong. Please try again later.");

                                    } else if (flag == 401) {
                                        HomeActivity.logoutUser(getActivity());

                                    } else if (flag == 402) {
                                        ApiCalls.dialogPopup(getActivity(), "Your request cannot be executed. Please try again later.");

                                    } else if (flag == 403) {
                                        message = jObj.getString("error");
                                        ApiCalls.dialogPopup(getActivity(), message);

                                    } else {
                                        ApiCalls.dialogPopup(getActivity(), "Some error occurred. Please try again later");
                                    }

                                } else {
                                    // A missing or non-array "list_rewards_offers" counts as no
                                    // offers; navigation still happens below.
                                    JSONArray rewards_offers;
                                    try {
                                        rewards_offers = jObj.getJSONArray("list_rewards_offers");
                                    } catch (Exception e) {
                                        rewards_offers = null;
                                    }


                                    ArrayList<Premium> RewardOffersAL = new ArrayList<Premium>();
                                    Data.premiumRewards.clear();

                                    if (rewards_offers != null && rewards_offers.length() > 0) {
                                        for (int i = 0; i < rewards_offers.length(); i++) {

                                            // is_recharge and terms are required on every entry.
                                            // Entries with is_recharge other than 0 add no offer;
                                            // they only set Data.TermsOfUse, and the last such
                                            // entry wins.
                                            String isRecharge = ("" + rewards_offers.getJSONObject(i).getInt("is_recharge") + "");

                                            String rewardTerms = (rewards_offers.getJSONObject(i).getString("terms"));

                                            if (isRecharge.equalsIgnoreCase("0")) {
                                                String rewardName = ("" + rewards_offers.getJSONObject(i).getString("name") + "");
                                                String rewardId = ("" + rewards_offers.getJSONObject(i).getInt("id") + "");
                                                String rewardPoints = ("" + rewards_offers.getJSONObject(i).getInt("points_required") + "");
                                                String rewardImage = ("" + rewards_offers.getJSONObject(i).getString("image") + "");
                                                String rewardUrl = (rewards_offers.getJSONObject(i).getString("url"));
                                                String rewardTitle = (rewards_offers.getJSONObject(i).getString("title"));
                                                String rewardHowToUse = (rewards_offers.getJSONObject(i).getString("how_to_use"));
                                                String description = (rewards_offers.getJSONObject(i).getString("description"));
                                                String freebie_coupon = "";
                                                // isNull is true for a JSON null and also for a
                                                // missing key, so both cases give an empty coupon.
                                                if (!rewards_offers.getJSONObject(i).isNull("freebie_coupon")) {
                                                    freebie_coupon = (rewards_offers.getJSONObject(i).getString("freebie_coupon"));
                                                }

                                                RewardOffersAL.add(new Premium(rewardName, rewardImage, rewardTitle, rewardId, rewardPoints,
                                                        rewardUrl, rewardTerms, rewardHowToUse, freebie_coupon, description));
                                            }else{
                                                Data.TermsOfUse = rewardTerms;

                                            }


                                        }

                                        Data.premiumRewards = RewardOffersAL;


                                    }

                                    // The row's flag chooses the screen. "0" opens the offers
                                    // screen with the image URL and the user's points. "1" opens
                                    // the recharge screen with the brand id as reward_id, the
                                    // terms, the required credits and the points. Any other value
                                    // opens nothing. If this reply had no recharge entry,
                                    // Data.TermsOfUse keeps the value from an earlier call.
                                    if (RechargePossible.equalsIgnoreCase("0")) {
                                        Intent intent = new Intent(getActivity(), PremiumOffersActivity.class);
                                        intent.putExtra("image_url", RewardURL);
                                        intent.putExtra("bistro_points", Data.profileData.userPoints);
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.fade_in_anim, R.anim.fade_out_anim);

                                    } else if (RechargePossible.equalsIgnoreCase("1")) {

                                        Intent intent = new Intent(getActivity(), RechargeActivity.class);
                                        intent.putExtra("reward_id", RewardbrandId);
                                        intent.putExtra("terms_of_use", Data.TermsOfUse);
                                        intent.putExtra("bistro_reqd_points", Credits);
                                        intent.putExtra("bistro_points", Data.profileData.userPoints);

                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.fade_in_anim, R.anim.fade_out_anim);
                                    }


                                }

                            } catch (Exception e) {
                                // A missing key in any offer entry aborts the whole parse, so no
                                // screen opens and Data.premiumRewards may hold only a cleared
                                // list.
                                e.printStackTrace();
                                ApiCalls.dialogPopup(getActivity(), "Network error. Please try again later.");
                            }

                            Data.dismissLoadingDialog();
                        }

                        @Override
                        public void failure(RetrofitError error) {

                            Data.dismissLoadingDialog();

                            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
                        }
                    });
        } else {

            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);

        }
    }


    /**
     * Static so that any Activity can show it without this fragment. It logs a Flurry event on
     * every call and shows a full-screen translucent dialog that back and outside taps cannot
     * cancel; only the OK button closes it.
     */
    public static void showqrcodeDialog(final Activity activity, String offerTitle, String TransactionId) {

        FlurryAgent.logEvent("Show qr code");

        final Dialog qrDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        qrDialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        qrDialog.setContentView(R.layout.history_qr_dialog);
        FrameLayout frameLayout = (FrameLayout) qrDialog.findViewById(R.id.rv);
        new ASSL(activity, frameLayout, 1184, 720, true);

        // dimAmount 0.6 together with FLAG_DIM_BEHIND darkens the screen behind the dialog to 60
        // percent.
        qrDialog.getWindow().getAttributes().dimAmount = 0.6f;
        qrDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        qrDialog.setCancelable(false);
        qrDialog.setCanceledOnTouchOutside(false);


        TextView info = (TextView) qrDialog.findViewById(R.id.offer_name);
        TextView transactionId = (TextView) qrDialog.findViewById(R.id.transaction_id);
        ImageView qrCode = (ImageView) qrDialog.findViewById(R.id.qr_code);
        info.setText(offerTitle);
        // The transaction id is shown as text and also appended as the last query parameter of the
        // chart URL, whose image is loaded into the QR view at size 150x150.
        transactionId.setText("Coupon Code : "+TransactionId);
        ImageLoader.getInstance().displayImage(ConfigNew.getChartURL() + "?chs=150x150&cht=qr&chl=" + TransactionId, qrCode, UILOptions.options);

        info.setTypeface(Data.mediumFont(activity));
        transactionId.setTypeface(Data.mediumFont(activity));
        Button btnOk = (Button) qrDialog.findViewById(R.id.btnOk);
        btnOk.setTypeface(Data.mediumFont(activity));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrDialog.dismiss();
            }
        });


        qrDialog.show();


    }


    /**
     * Row views cached once per inflated row and stored as the tag of both the row and its inner
     * layout, so a click on that layout can read them back.
     */
    class ViewHolderAllPoints {

        int idPos;
        Button  reward_btn;
        RelativeLayout whiteBox;
        TextView rewardTitle, rewardText;
        ImageView rewardImage;
        LinearLayout relative;

    }


    /**
     * Counts and binds rows straight from Data.premiumData, so that list must not change while the
     * adapter is showing without refreshList or a notify call following.
     */
    public class PremiumAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        ViewHolderAllPoints holder;

        /**
         * Calls getActivity, so it must be created while the fragment is attached, as it is in
         * onCreateView and refreshList.
         */
        public PremiumAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return Data.premiumData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated, given its fonts and scaled only once; a recycled row reuses
            // the holder stored in its tag.
            if(convertView == null){
                convertView = getActivity().getLayoutInflater().inflate(R.layout.premium_list_item, null);


                holder = new ViewHolderAllPoints();

                holder.relative = (LinearLayout) convertView.findViewById(R.id.relative);
                holder.rewardImage = (ImageView) convertView.findViewById(R.id.rewardImage);
                holder.rewardTitle = (TextView) convertView.findViewById(R.id.rewardTitle);
                holder.rewardText = (TextView) convertView.findViewById(R.id.rewardText);
                holder.reward_btn = (Button) convertView.findViewById(R.id.Credits_btn);

                holder.rewardTitle.setTypeface(Data.mediumFont(getActivity()));
                holder.rewardText.setTypeface(Data.lightFont(getActivity()));



                holder.relative.setTag(holder);

                convertView.setTag(holder);
                // The row was inflated with no parent, so it needs AbsListView.LayoutParams before
                // it is scaled.
                holder.relative.setLayoutParams(new AbsListView.LayoutParams(720, AbsListView.LayoutParams.WRAP_CONTENT));
                ASSL.DoMagic(holder.relative);
            }
            else {
                holder = (ViewHolderAllPoints) convertView.getTag();
            }

            // The ListView wraps the adapter to account for the header, so position here already
            // indexes Data.premiumData from 0.
            Premium premium = Data.premiumData.get(position);

            holder.rewardTitle.setText(premium.RewardName);
            // For RewardName "Coffee" and RequiredCredits "150", the row shows "Coffee", "Coffee
            // Gift Card" and "150 Credits".
            holder.rewardText.setText(premium.RewardName+" Gift Card");
            holder.reward_btn.setText(premium.RequiredCredits+" Credits");


            try {
                // For an empty image URL the loader drops any load still pending for a recycled
                // row and shows its placeholder, not the previous row's image.
                ImageLoader.getInstance().displayImage(premium.RewardImage, holder.rewardImage, UILOptions.options);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Rows alternate backgrounds by index: rows 0 and 2 get the white selector, rows 1 and
            // 3 the inverted one.
            if (position % 2 == 0) {
                holder.relative.setBackgroundResource(R.drawable.bg_list_selector_white);

            } else {
                holder.relative.setBackgroundResource(R.drawable.bg_list_selector_white_inv);
            }

            // A new listener is set on each bind and captures this position, so a recycled row
            // opens the reward now bound to it. Data.premiumData is read at click time, so the
            // index refers to whatever the list holds then.
            holder.relative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    holder = (ViewHolderAllPoints) view.getTag();

                    String RewardbrandId = Data.premiumData.get(position).RewardBrandId;

                    fetchListRewardsAsync(RewardbrandId, Data.premiumData.get(position).RewardImage, Data.premiumData.get(position).RewardName,
                            Data.premiumData.get(position).RewardIsRecharge,
                            Data.premiumData.get(position).RequiredCredits);


                }
            });
            return convertView;
        }

    }


}
