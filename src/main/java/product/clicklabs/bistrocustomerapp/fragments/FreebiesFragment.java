/*
 * Shows the signed-in user's freebies as a pull-to-refresh list and runs the server calls behind
 * it. fetchFreebiesData loads the rewards screen into the shared Data lists, and refreshList
 * redraws from Data.freebiesData. FreebiesAdapter reads that same list, so rows and the
 * empty-state banner change only after a refresh. Tapping a row passes its brand id to
 * fetchListRewardsAsync, which fills Data.freebiesRewards and then opens FreebiesOffersActivity;
 * fetchBrandPointsAsync fills BrandPointsActivity.brandPoints, and the static showqrcodeDialog
 * shows a coupon code with its QR image. Every request shows the shared loading dialog and closes
 * it on each reply path.
 */
package product.clicklabs.bistrocustomerapp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import org.json.JSONArray;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.activities.BrandPointsActivity;
import product.clicklabs.bistrocustomerapp.activities.FreebiesOffersActivity;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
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

/**
 * Holds no list data of its own: every row comes from the static Data collections, so a change
 * made to them elsewhere appears here on the next refreshList.
 */
public class FreebiesFragment extends Fragment{


    /**
     * Root layout of the inflated screen, processed once by ASSL.DoMagic.
     */
    LinearLayout frame;

    /**
     * Public so other code can reach the pull-to-refresh list; its inner ListView carries the
     * rewards header row above the freebies rows.
     */
    public PullToRefreshListView freebiesList;
    FreebiesAdapter freebiesAdapter;

    ProgressBar load;
    /**
     * rewards_layout sits inside the header row and is the banner shown when there are no
     * freebies.
     */
    RelativeLayout noPointsRL, rewards_layout;



    /**
     * Header text view; only its typeface is set here.
     */
    TextView rewardText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the view tree, adds the header, wires the adapter and refresh listener, and
        // starts a fetch only while Data.freebiesFetched is false.
        View rootView = inflater.inflate(R.layout.fragment_freebies, container, false);
        frame = (LinearLayout) rootView.findViewById(R.id.frame);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ASSL.DoMagic(frame);

        freebiesList = (PullToRefreshListView) rootView.findViewById(R.id.freebiesList);
        load = (ProgressBar) rootView.findViewById(R.id.load);
        load.setVisibility(View.GONE);

        // The header goes onto the inner ListView before setAdapter below, so it sits above the
        // rows. It is inflated with no parent, so its layout params are set by hand on the
        // following lines.
        LinearLayout viewPP = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.rewards_list_header, null);
        ListView lv = freebiesList.getRefreshableView();
        lv.addHeaderView(viewPP);
        // Width is fixed at 720 before ASSL.DoMagic processes the header, the same value each list
        // row uses.
        viewPP.setLayoutParams(new AbsListView.LayoutParams(720, AbsListView.LayoutParams.WRAP_CONTENT));
        ASSL.DoMagic(viewPP);

        rewardText = (TextView) viewPP.findViewById(R.id.reward_text); rewardText.setTypeface(Data.mediumFont(getActivity()));
        rewards_layout = (RelativeLayout) viewPP.findViewById(R.id.rewards_layout);

        // The adapter reads Data.freebiesData directly, so no data is handed to it.
        freebiesAdapter = new FreebiesAdapter();
        freebiesList.setAdapter(freebiesAdapter);
        // Both scroll callbacks are empty, so scrolling triggers nothing here.
        freebiesList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // A pull starts a new rewards fetch. The pull indicator is closed at once rather than when
        // the reply arrives, and the loading dialog from fetchFreebiesData shows progress instead.
        freebiesList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    fetchFreebiesData();
                freebiesList.onRefreshComplete();
            }
        });
        Log.e("Data.freebiesFetched", "="+ Data.freebiesFetched);

        // After a successful fetch the flag is true, so a recreated fragment reuses the Data lists
        // and onResume redraws them. After an error reply or a parse failure the flag stays false
        // and the fetch runs again here. The banner is hidden so it does not show "empty" while
        // the first reply is pending.
        if(!Data.freebiesFetched) {
            rewards_layout.setVisibility(View.GONE);
            fetchFreebiesData();
        }

        return rootView;
    }


    @Override
    public void onPause() {

        // Hides the empty banner on leaving; onResume decides again from the current data.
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
        // Redraws from Data.freebiesData on each resume, which covers returning from
        // FreebiesOffersActivity and a fragment created after a fetch had already finished.
        refreshList();
    }

    /**
     * Shows the empty banner only when Data.freebiesData has no entries, for example a reply where
     * every brand has freebies 0, and hides it otherwise. It then tells the adapter to reread the
     * shared list.
     */
    public void refreshList(){

        if(Data.freebiesData.size() == 0){
            rewards_layout.setVisibility(View.VISIBLE);
        }
        else{
            rewards_layout.setVisibility(View.GONE);
        }
        freebiesAdapter.notifyDataSetChanged();
    }





///////////////////For Fetching the rewards_list from server/////////////////
    public void fetchListRewardsAsync(String RewardbrandId) {
        // Loads the offers of one reward brand and opens FreebiesOffersActivity on success. When
        // offline, no request is made and only the no-network popup appears.
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
            // Closes a loading dialog left open by another call so that only one is shown.
            if(Data.isDialogShowing()) {
                Data.dismissLoadingDialog();
            }
            Data.showLoadingDialog(getActivity(), "Loading...");
            // The token comes from the "MyPref" preferences; when it is absent an empty string is
            // sent and the server reply decides what follows.
            SharedPreferences prefs = getActivity().getSharedPreferences("MyPref", 0);
            String acctoken = prefs.getString("app_access_token", "");

            // The third argument is always "0" in this call.
            RestClient.getApiService(getActivity()).RewardOffers(acctoken, RewardbrandId, "0",
                    new Callback<String>() {
                        @Override
                        public void success(String s, Response response) {
                            Log.e("Server response", "response = " + response);
                            try {
                                JSONObject jObj = new JSONObject(s);
                                // The server marks a failed request with a non-null "error" value,
                                // and the numeric "flag" picks the reaction. For example, flag 401
                                // logs the user out, 403 shows the server's own "error" text, and
                                // any flag outside 400 to 403 shows a generic message.
                                if(!jObj.isNull("error")){
                                    int flag = jObj.getInt("flag");
                                    if(flag == 400){
                                        ApiCalls.dialogPopup(getActivity(), "Oops! Something went wrong. Please try again later.");
                                    }
                                    else if(flag == 401){
                                        HomeActivity.logoutUser(getActivity());
                                    }
                                    else if(flag == 402){
                                        ApiCalls.dialogPopup(getActivity(), "Your request cannot be executed. Please try again later.");
                                    }
                                    else if(flag == 403) {
                                        String message = jObj.getString("error");
                                        ApiCalls.dialogPopup(getActivity(), message);
                                    }
                                    else{
                                        ApiCalls.dialogPopup(getActivity(), "Some error occurred. Please try again later");
                                    }
                                }
                                else {
                                        // A missing or non-array "list_rewards_offers" leaves this
                                        // null and is treated as an empty list rather than an
                                        // error.
                                        JSONArray rewards_offers = null;
                                        try {
                                            rewards_offers = jObj.getJSONArray("list_rewards_offers");
                                        }
                                        catch(Exception e){ }
                                        ArrayList<Premium> FreebiesOffersAL = new ArrayList<Premium>();
                                        // Clearing first means an empty reply leaves
                                        // FreebiesOffersActivity with no offers instead of the
                                        // previous brand's; a filled reply replaces the list
                                        // object altogether below.
                                        Data.freebiesRewards.clear();
                                        if (rewards_offers != null && rewards_offers.length() > 0) {
                                            for (int i = 0; i < rewards_offers.length(); i++) {

                                                // Every field is required: a missing key throws,
                                                // drops the whole list and shows the network error
                                                // popup. Numeric ids and points are turned into
                                                // strings, and the tenth Premium argument is always
                                                // empty.
                                                String rewardName = "" + rewards_offers.getJSONObject(i).getString("name");
                                                String rewardId = "" + rewards_offers.getJSONObject(i).getInt("id");
                                                String rewardPoints = "" + rewards_offers.getJSONObject(i).getInt("points_required");
                                                String rewardImage = "" + rewards_offers.getJSONObject(i).getString("image");
                                                String url = "" + rewards_offers.getJSONObject(i).getString("url");
                                                String title = "" + rewards_offers.getJSONObject(i).getString("title");
                                                String rewardTerms = "" + rewards_offers.getJSONObject(i).getString("terms");
                                                String rewardHowToUse = "" + rewards_offers.getJSONObject(i).getString("how_to_use");
                                                String freebieCoupon = "" + rewards_offers.getJSONObject(i).getString("freebie_coupon");
                                                FreebiesOffersAL.add(new Premium(rewardName, rewardImage, title, rewardId, rewardPoints, url, rewardTerms, rewardHowToUse, freebieCoupon, ""));

                                            }

                                            Data.freebiesRewards = FreebiesOffersAL;
                                        }
                                        // The offers screen opens even when the brand returned no
                                        // offers.
                                        Intent intent = new Intent(getActivity(), FreebiesOffersActivity.class);
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.fade_in_anim, R.anim.fade_out_anim);
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                ApiCalls.dialogPopup(getActivity(), "Network error. Please try again later.");
                            }
                            // Reached after the success path and after any parse error, so the
                            // dialog closes in both cases.
                            Data.dismissLoadingDialog();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Retrofit routes transport errors and non-2xx statuses here, not to
                            // success.
                            Data.dismissLoadingDialog();
                            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
                        }
                    });
        } else {
            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
        }
    }


//////////////////////////////////////////////////////////////////
    //////For Fetching the freebies offers from the server///////

    public void fetchFreebiesData() {
        // Loads the user's point balance and reward brands, splits the brands into
        // Data.premiumData and Data.freebiesData, and redraws the list.
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
            if(Data.isDialogShowing()) {
                Data.dismissLoadingDialog();
            }

            // A failure to show the dialog is only printed; the request still goes out.
            try {
                Data.showLoadingDialog(getActivity(), "Loading...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences prefs = getActivity().getSharedPreferences("MyPref", 0);
            String acctoken = prefs.getString("app_access_token", "");


            RestClient.getApiService(getActivity()).RewardsScreen(acctoken, new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    Log.e("Server response me", "response = " + response);

                    try {
                        JSONObject jObj = new JSONObject(s);
                        if(!jObj.isNull("error")){
                            int flag = jObj.getInt("flag");
                            if(flag == 400){
                                ApiCalls.dialogPopup(getActivity(), "Oops! Something went wrong. Please try again later.");
                            }
                            else if(flag == 401){
                                HomeActivity.logoutUser(getActivity());
                            }
                            else if(flag == 402){
                                ApiCalls.dialogPopup(getActivity(), "Your request cannot be executed. Please try again later.");
                            }
                            else if(flag == 403) {
                                String message = jObj.getString("error");
                                ApiCalls.dialogPopup(getActivity(), message);
                            }
                            else{
                                ApiCalls.dialogPopup(getActivity(), "Some error occurred. Please try again later");
                            }
                        }
                        else {
                            // The balance is read before the rewards array, so a reply without
                            // "points" throws before either list is touched.
                            Data.credits = jObj.getInt("points");
                            JSONArray points = null;
                            try {
                                points = jObj.getJSONArray("rewards");
                            }
                            catch(Exception e){ }

                            // Both lists are emptied before refilling, so a reply with no
                            // "rewards" array leaves them empty and shows the banner.
                            Data.premiumData.clear();
                            Data.freebiesData.clear();

                            if (points != null && points.length() > 0) {

                                for (int i = 0; i < points.length(); i++) {

                                    // Name, image and brand id are required for each brand; a
                                    // missing one throws and stops the loop, keeping only the
                                    // brands read so far.
                                    String rewardName = "" + points.getJSONObject(i).getString("name");
                                    String rewardImage = "" + points.getJSONObject(i).getString("image");
                                    String rewardbrandId = "" + points.getJSONObject(i).getInt("tb_reward_brand_id");

                                    String ReqdCredits;
                                    // org.json's JSONObject.NULL equals null, so this tests for a
                                    // JSON null "required_credit", which becomes "0". A missing
                                    // key instead throws and aborts the parse.
                                    if (!points.getJSONObject(i).get("required_credit").equals(null)) {
                                        ReqdCredits = "" + points.getJSONObject(i).getInt("required_credit");
                                    } else {
                                        ReqdCredits = "0";
                                    }

                                    // The recharge flag and both counts are required ints, turned
                                    // into strings here and parsed back to ints just below.
                                    String isRechargePossible = "" + points.getJSONObject(i).getInt("is_recharge");
                                    String freebiesCount = "" + points.getJSONObject(i).getInt("freebies");
                                    String premiumCount = "" + points.getJSONObject(i).getInt("premium");

                                    // One brand can land in both lists. With premium 2 and
                                    // freebies 3, it gives a premium entry with counts "2" and "0"
                                    // and a freebies entry with "0" and "3"; with both counts 0
                                    // the brand is left out.
                                    Premium premium;
                                    if (Integer.parseInt(premiumCount) > 0) {
                                        premium = new Premium(rewardName, rewardImage, isRechargePossible,
                                                rewardbrandId, premiumCount, "0", ReqdCredits);
                                        Data.premiumData.add(premium);
                                    }
                                    if (Integer.parseInt(freebiesCount) > 0) {
                                        premium = new Premium(rewardName, rewardImage, isRechargePossible,
                                                rewardbrandId, "0", freebiesCount, ReqdCredits);
                                        Data.freebiesData.add(premium);
                                    }
                                }
                            }

                            // Keeps the profile's point string in step with the balance just read.
                            Data.profileData.userPoints = String.valueOf(Data.credits);
                            refreshList();
                            // Set only after a fully parsed reply, so an error reply or a parse
                            // failure leaves the next onCreateView to fetch again.
                            Data.freebiesFetched = true;

                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        // A parse error shows a server error popup; lists already cleared keep
                        // only the brands read before the error.
                        ApiCalls.dialogPopup(getActivity(), "Server error. Please try again later.");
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

    //////////////////////////////////////////////////////////////////
    //////For Fetching the all POints from server///////
    public void fetchBrandPointsAsync(final String brandId, final String locationId) {
        // Loads the point history of one brand at one location into
        // BrandPointsActivity.brandPoints and sets HomeActivity.brandPointsFetched; it opens no
        // screen itself.
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
            if(Data.isDialogShowing()) {
                Data.dismissLoadingDialog();
            }
            Data.showLoadingDialog(getActivity(), "Loading...");
            SharedPreferences prefs = getActivity().getSharedPreferences("MyPref", 0);
            String acctoken = prefs.getString("app_access_token", "");

            RestClient.getApiService(getActivity()).BrandPoints(acctoken, brandId, locationId,
                    new Callback<String>() {
                        @Override
                        public void success(String s, Response response) {
                            Log.e("Server response", "response = " + response);

                            try {
                                JSONObject jObj = new JSONObject(s);
                                if(!jObj.isNull("error")){
                                    int flag = jObj.getInt("flag");
                                    if(flag == 400){
                                        ApiCalls.dialogPopup(getActivity(), "Oops! Something went wrong. Please try again later.");
                                    }
                                    else if(flag == 401){
                                        HomeActivity.logoutUser(getActivity());
                                    }
                                    else if(flag == 402){
                                        ApiCalls.dialogPopup(getActivity(), "Your request cannot be executed. Please try again later.");
                                    }
                                    else if(flag == 403) {
                                        String message = jObj.getString("error");
                                        ApiCalls.dialogPopup(getActivity(), message);
                                    }
                                    else{
                                        ApiCalls.dialogPopup(getActivity(), "Some error occurred. Please try again later");
                                    }
                                }
                                else {
                                    // Both totals are required; without them the reply counts as a
                                    // parse failure and the network error popup shows.
                                    int totalPoints = jObj.getInt("total_points");
                                    int numberOfPoints = jObj.getInt("number_of_points");

                                    JSONArray points = null;
                                    try {
                                        points = jObj.getJSONArray("points");
                                    }
                                    catch(Exception e){ }
                                    ArrayList<PlacePoint> brandPointsAL = new ArrayList<PlacePoint>();
                                    // brandName ends as the last entry's brand_name, and stays
                                    // empty when the points list is empty.
                                    String brandName = "";
                                    if (points != null && points.length() > 0) {
                                        for (int i = 0; i < points.length(); i++) {

                                            String rewardId = "" + points.getJSONObject(i).getInt("reward_id");
                                            // Every entry carries the brandId that was requested,
                                            // not a value from the reply.
                                            String pointBrandId = "" + brandId;
                                            String rewardPoints = "" + points.getJSONObject(i).getInt("reward_points");
                                            String rewardType = "" + points.getJSONObject(i).getInt("reward_type");
                                            String deductedPoints = "" + points.getJSONObject(i).getInt("points_deducted");
                                            String datetime = points.getJSONObject(i).getString("datetime");
                                            brandName = points.getJSONObject(i).getString("brand_name");
                                            String brandImage = points.getJSONObject(i).getString("brand_image");
                                            // transaction_id and offer_title are optional, so
                                            // missing ones become "" and "Offer"; every other
                                            // entry field is required.
                                            String transactionId = "";
                                            try {
                                                transactionId = points.getJSONObject(i).getString("transaction_id");
                                            }
                                            catch(Exception e){
                                                e.printStackTrace();
                                            }

                                            String offerTitle = "Offer";
                                            try {
                                                offerTitle = points.getJSONObject(i).getString("offer_title");
                                            }
                                            catch(Exception e){
                                                e.printStackTrace();
                                            }

                                            PlacePoint placePoint = new PlacePoint(rewardId, pointBrandId, locationId,
                                                    rewardPoints, deductedPoints, rewardType, datetime,
                                                    brandImage, brandName, transactionId, offerTitle);
                                            brandPointsAL.add(placePoint);
                                        }
                                    }

                                    // A reply without location_name falls back to the brand name
                                    // taken from the entries.
                                    String locationName = brandName;
                                    try {
                                        locationName = jObj.getString("location_name");
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    BrandPointsActivity.brandPoints = new BrandPoints(brandName,
                                            locationName, totalPoints, numberOfPoints, brandPointsAL);

                                    // Set only after brandPoints has been replaced, so code
                                    // checking the flag finds the new data.
                                    HomeActivity.brandPointsFetched = true;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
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
     * Draws one row per entry of Data.freebiesData, read live on each call, so callers must call
     * notifyDataSetChanged after changing that list.
     */
    public class FreebiesAdapter extends BaseAdapter {

        /**
         * Shared by all rows: getView overwrites it for each row it binds, so click handling reads
         * the row's own holder from the view tag instead.
         */
        ViewHolderAllPoints holder;
        LayoutInflater inflater = null;

        public FreebiesAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return Data.freebiesData.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are never looked up through getItem; getView reads the shared list by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {

                // New rows are built once, and their holder is stored as the tag of both the row
                // and its clickable layout; recycled rows reuse that holder.
                rowView = getActivity().getLayoutInflater().inflate(R.layout.freebies_list_item, null);
                holder = new ViewHolderAllPoints();
                holder.relative = (LinearLayout) rowView.findViewById(R.id.relative);
                holder.rewardImage = (ImageView) rowView.findViewById(R.id.rewardImage);
                holder.rewardTitle = (TextView) rowView.findViewById(R.id.rewardTitle);
                holder.rewardOffers = (TextView) rowView.findViewById(R.id.rewardOffers);
                holder.rewardTitle.setTypeface(Data.mediumFont(getActivity()));
                holder.rewardOffers.setTypeface(Data.lightFont(getActivity()));
                holder.relative.setTag(holder);
                rowView.setTag(holder);
                holder.relative.setLayoutParams(new AbsListView.LayoutParams(720, AbsListView.LayoutParams.WRAP_CONTENT));
                ASSL.DoMagic(holder.relative);

            } else {
                holder = (ViewHolderAllPoints) rowView.getTag();
            }

            // The position is stored on the holder because a recycled row shows a different
            // position on each bind.
            holder.idPos = position;

            Premium premium = Data.freebiesData.get(position);
            holder.rewardTitle.setText("" + premium.RewardName);
            // Shows the freebies count, so a brand with freebies 3 reads "3 Offers".
            holder.rewardOffers.setText(premium.FreebiesCount + " Offers");

            // Backgrounds alternate by position: rows 0 and 2 use the plain selector and row 1 the
            // inverted one.
            if (position % 2 == 0) {
                holder.relative.setBackgroundResource(R.drawable.bg_list_selector_white);
            } else {
                holder.relative.setBackgroundResource(R.drawable.bg_list_selector_white_inv);
            }

            try {
                // For an empty image URL the loader drops any load still pending for a recycled
                // row and shows its placeholder. Any error from the loader is only printed.
                ImageLoader.getInstance().displayImage(premium.RewardImage, holder.rewardImage, UILOptions.roundedOptions);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A new listener is set on each bind. It reads the holder from the clicked view's tag,
            // so the brand id comes from the position last bound to that row rather than from the
            // shared holder field.
            holder.relative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder = (ViewHolderAllPoints) v.getTag();
                    String RewardbrandId = Data.freebiesData.get(holder.idPos).RewardBrandId;
                    fetchListRewardsAsync(RewardbrandId);

                }
            });
            return rowView;
        }
    }



    /**
     * Per-row view references plus the list position currently bound to them.
     */
    class ViewHolderAllPoints {
        ImageView rewardImage;
        TextView rewardTitle, rewardOffers;
        LinearLayout relative;
        RelativeLayout whiteBox;
        int idPos;
    }




    /**
     * Shows a full-screen dialog with an offer title, its coupon code and a QR image of that code.
     * It needs only an Activity, so any screen can call it; back presses and outside touches are
     * disabled, leaving the OK button to close it.
     */
    public static void showqrcodeDialog(final Activity activity, String offerTitle, String TransactionId) {

        // Each call records one "Show qr code" analytics event.
        FlurryAgent.logEvent("Show qr code");

        final Dialog qrDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // The window animation is set on the window attributes before the content is set and the
        // dialog shown.
        qrDialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        qrDialog.setContentView(R.layout.history_qr_dialog);

        FrameLayout frameLayout = (FrameLayout) qrDialog.findViewById(R.id.rv);
        new ASSL(activity, frameLayout, 1184, 720, true);

        // Dims the screen behind the dialog by a factor of 0.6.
        qrDialog.getWindow().getAttributes().dimAmount = 0.6f;
        qrDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        qrDialog.setCancelable(false);
        qrDialog.setCanceledOnTouchOutside(false);

        TextView info = (TextView) qrDialog.findViewById(R.id.offer_name);
        TextView transactionId = (TextView) qrDialog.findViewById(R.id.transaction_id);
        ImageView qrCode = (ImageView) qrDialog.findViewById(R.id.qr_code);

        info.setText(offerTitle);
        // The code gets a fixed label, so an id of 123 reads "Coupon Code : 123".
        transactionId.setText("Coupon Code : " + TransactionId);
        // The QR image is fetched as a 150 by 150 chart from the configured chart URL, with the
        // transaction id appended as the encoded data; the loader fills the view when the image
        // arrives.
        ImageLoader.getInstance().displayImage(ConfigNew.getChartURL()
                        + "?chs=150x150&cht=qr&chl=" + TransactionId, qrCode, UILOptions.options);


        info.setTypeface(Data.mediumFont(activity));
        transactionId.setTypeface(Data.mediumFont(activity));

        Button btnOk = (Button) qrDialog.findViewById(R.id.btnOk); btnOk.setTypeface(Data.mediumFont(activity));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK button is the only way this dialog closes.
                qrDialog.dismiss();
            }
        });

        qrDialog.show();

    }



}
