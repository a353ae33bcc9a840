/*
 * Shows a paged list of nearby social feed entries (offer redemptions, check-ins, rewards,
 * recharges) from a shared list that it fills from the server. nearMeFeedData reads the stored
 * access token and the last GPS position, requests one page through load, parses the JSON into
 * SocialFeed objects appended to feeds(), and calls refresh so the adapter redraws.
 * Pull-to-refresh and the first view build start again from offset 0 and clear the list. Scrolling
 * to the end asks for the next page until the server's total count is reached. Tapping a row opens
 * brand or reward data through HomeActivity's static fields.
 */
package product.clicklabs.bistrocustomerapp.fragments;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.enums.SocialFeedType;
import product.clicklabs.bistrocustomerapp.model.SocialFeed;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.DateOperations;
import product.clicklabs.bistrocustomerapp.utils.LocationFetcher;
import product.clicklabs.bistrocustomerapp.utils.LocationUpdate;
import product.clicklabs.bistrocustomerapp.utils.UILOptions;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rmn.androidscreenlibrary.ASSL;

public class SocialFeedFragment extends Fragment {

    FragmentManager fm;
    FragmentTransaction ft;
    /**
     * Static Facebook session slot; results coming back to this fragment are forwarded to the
     * active session instead.
     */
    public static Session session;
    SharedPreferences pref;
    LinearLayout frame;
    PullToRefreshListView friendsFeedList;
    ProgressBar load;
    LinearLayout header;
    TextView noFriendsFeed;
    int mLastFirstVisibleItem = 0;
    /**
     * Reset to 0 after every successful feed parse.
     */
    public int mode = 0;
    /**
     * Starts as an empty list so the adapter shows no rows before the first refresh; refresh then
     * points it at the same shared list that feeds() returns.
     */
    ArrayList<SocialFeed> localFeedsAL = new ArrayList<>();
    String loginVia;
    private TextView socialFeed;
    private TextView pleaseLoginToSee;
    FriendsFeedAdapter friendsFeedAdapter;
    RelativeLayout facebookSigninRl,loadingLayout;
    /**
     * Server's total_count from the last successful page, compared with the held list size to
     * decide whether another page exists.
     */
    int totalNearbyFeeds = 0;
    int totalFriendsFeed = 0;
    ListView lv = null;
    ArrayList<String> emailsAL;
    /**
     * Set when the user starts a touch scroll and cleared when a page request starts, so onScroll
     * events from layout passes alone never trigger a load.
     */
    private boolean userScrolled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.social_feed_fragment, container, false);
        fm = getFragmentManager();
        frame = (LinearLayout) rootView.findViewById(R.id.frame);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ASSL.DoMagic(frame);

        friendsFeedList = (PullToRefreshListView) rootView.findViewById(R.id.friendsFeedList);

        load = (ProgressBar) rootView.findViewById(R.id.load);
        load.setVisibility(View.GONE);

        // The inner ListView takes the header and footer rows; the pull-to-refresh wrapper keeps
        // the adapter and listeners.
        lv = friendsFeedList.getRefreshableView();

        pref = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // login_via defaults to email when never stored; the error handler below can overwrite
        // this key.
        loginVia = pref.getString("login_via", "email");

        // Header holds the empty-feed message, so it sits above the rows and stays visible when
        // the list is empty.
        header = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.social_feed_list_header, null);
        lv.addHeaderView(header);
        header.setLayoutParams(new AbsListView.LayoutParams(720,
                AbsListView.LayoutParams.WRAP_CONTENT));
        ASSL.DoMagic(header);

        noFriendsFeed = (TextView) header.findViewById(R.id.noFriendsFeed);
        noFriendsFeed.setTypeface(Data.mediumFont(getActivity()));

        // Footer spinner row is shown only while a next page loads and hidden again by refresh or
        // the callbacks.
        LinearLayout viewB = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_loading_footer, null);
        lv.addFooterView(viewB);
        viewB.setLayoutParams(new AbsListView.LayoutParams(720,
                AbsListView.LayoutParams.WRAP_CONTENT));
        ASSL.DoMagic(viewB);
        loadingLayout = (RelativeLayout) viewB.findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.GONE);


        friendsFeedAdapter = new FriendsFeedAdapter();
        friendsFeedList.setAdapter(friendsFeedAdapter);


        // A pull reloads from offset 0 with the full loading dialog, which clears the current rows
        // first.
        friendsFeedList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    nearMeFeedData(0, true);
                // Runs right after the request is sent, since the call is asynchronous; the
                // loading dialog covers the wait instead of the pull indicator.
                friendsFeedList.onRefreshComplete();
            }
        });
        friendsFeedList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.e("","");
                // Only reacts to scroll events from the inner list view.
                if(view.getId() == friendsFeedList.getRefreshableView().getId()) {
                    // Position one past the last visible row. With 30 as the first visible row and
                    // 12 rows visible, lastItem is 42, which matches a total of 42 and counts as
                    // reaching the end.
                    final int lastItem = firstVisibleItem + visibleItemCount;

                    // load the next page once the user has scrolled to the end and more feeds remain
                    if (userScrolled && (lastItem == totalItemCount) &&
                            (totalNearbyFeeds > feeds().size())) {
                        // Cleared before the request so further onScroll calls at the same
                        // position do not request the same page again.
                        userScrolled = false;
                        Log.e("value of totalItem", "" + totalItemCount);
                        Log.e("count nearfeeds scroll", "" + Data.nearMeSocialFeedsAL.size());

                            // The held count is the offset of the next page; with 20 feeds held,
                            // the request starts at 20.
                            nearMeFeedData(feeds().size(), false);

                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                }
            }
        });

        nearMeFeedData(0, true);

        return rootView;
    }


    @Override
    public void onPause() {
        // Releases the location fetcher while the fragment is paused; the field itself is kept, so
        // a later resume reuses the same object.
        if(Data.gps != null){
            Data.gps.destroy();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Built once with the host activity as its listener, so the activity must implement
        // LocationUpdate or the cast fails.
        if(Data.gps == null){
            Data.gps = new LocationFetcher((LocationUpdate) getActivity(), 30000L, 1);
        }
        // Connects on every resume, including after onPause destroyed the same instance.
        Data.gps.connect();
        super.onResume();
    }



    /**
     * True when the FLAG_SYSTEM bit is set in the package's application flags.
     */
    public boolean isSystemPackage(PackageInfo pkgInfo) {
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? true : false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("SocialFeedFragment", "onViewCreated");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the Facebook login flow finish when its result comes back through this fragment.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }


    public void refresh(){
        // Makes the adapter read the shared list directly, so later changes to feeds() show after
        // the next notify.
        localFeedsAL = feeds();
        loadingLayout.setVisibility(View.GONE);
        // The empty message sits in the list header and appears only when no feed is held.
        if(localFeedsAL.size()==0){
            noFriendsFeed.setVisibility(View.VISIBLE);
        }
        else{
            noFriendsFeed.setVisibility(View.GONE);
        }
        friendsFeedAdapter.notifyDataSetChanged();
    }

    /**
     * limit is the start offset of the page, not a page size; 0 starts over and show chooses
     * dialog plus clearing versus footer spinner.
     */
    public void nearMeFeedData(int limit, boolean show){

        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
            // Offline calls only show the no-network popup; the list, dialog and footer are left
            // untouched.
            if(show) {
                if(Data.isDialogShowing()){
                    // Closes any dialog already open so only one loading dialog is on screen.
                    Data.dismissLoadingDialog();
                }

                Data.showLoadingDialog(getActivity(), "Loading...");
                // A full reload empties the shared list and redraws at once, so old rows vanish
                // before the new page arrives.
                feeds().clear();
                friendsFeedAdapter.notifyDataSetChanged();
            } else {
                // Paging keeps the existing rows and shows the footer spinner instead.
                loadingLayout.setVisibility(View.VISIBLE);
            }

            // Also cleared here so a pull or first load does not leave a pending scroll trigger.
            userScrolled = false;
            // An unset token is sent as an empty string; a 401 reply then logs the user out.
            final String acctoken = pref.getString("app_access_token", "");
            // Without a fetcher, the coordinates last stored in Data are sent unchanged.
            if(Data.gps!=null) {
                Data.latitude = Data.gps.getLatitude();
                Data.longitude = Data.gps.getLongitude();
            }

            Log.e("limit", "=" + limit);
            load(acctoken, limit, new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    try {
                        JSONObject jObj = new JSONObject(s);


                        // A non-null error key means failure; flag picks the reaction. A missing
                        // flag throws into the catch and shows the server error popup.
                        if (!jObj.isNull("error")) {

                            int flag = jObj.getInt("flag");
                            String message = jObj.getString("error");

                            if (flag == 400) {
                                ApiCalls.dialogPopup(getActivity(), "Oops! Something went wrong. Please try again later.");
                            } else if (flag == 401) {
                                // 401 ends the session through HomeActivity.
                                HomeActivity.logoutUser(getActivity());
                            } else if (flag == 402) {
                                ApiCalls.dialogPopup(getActivity(), "Your request cannot be executed. Please try again later.");
                            } else if (message.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Error fetching fb friends".toLowerCase(Locale.getDefault()))) {
                                ApiCalls.dialogPopup(getActivity(), message);

                                // Marks the stored login as corrupt and blanks the Facebook id and
                                // token, so the next use of these keys sees no Facebook login.
                                pref = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("login_via", "corrupt");
                                editor.putString("facebook_id", "");
                                editor.putString("facebook_access_token", "");
                                editor.commit();

                            } else if (flag == 403) {
                                ApiCalls.dialogPopup(getActivity(), message);
                            } else {
                                ApiCalls.dialogPopup(getActivity(), "Some error occurred. Please try again later");
                            }


                        } else {

                            // A missing or non-array feeds_near_me becomes null, so the page adds
                            // nothing but total_count is still read.
                            JSONArray nearMeFriendsFeed = null;
                            try {
                                nearMeFriendsFeed = jObj.getJSONArray("feeds_near_me");
                            } catch (Exception e) {
                                nearMeFriendsFeed = null;
                            }


                            if (nearMeFriendsFeed != null) {
                                if (nearMeFriendsFeed.length() > 0) {
                                    for (int i = 0; i < nearMeFriendsFeed.length(); i++) {
                                        JSONObject jFeed = nearMeFriendsFeed.getJSONObject(i);

                                        // Entries without offer_checkin_flag, or with a flag other
                                        // than 0, 1, 2 or 3, are skipped.
                                        if(!jFeed.isNull("offer_checkin_flag")){
                                            int offerCheckinFlag = jFeed.getInt("offer_checkin_flag");
                                            // Each flag value reads a different set of keys and
                                            // picks a different SocialFeed constructor; a missing
                                            // required key throws out of the loop, keeping the
                                            // feeds added so far.
                                            if(offerCheckinFlag == 0){
                                                String customerId = jFeed.getInt("customer_id")+"";
                                                String brandId = jFeed.getInt("brand_id")+"";
                                                String redeemedDate = jFeed.getString("redeemed_date");
                                                String brandName = jFeed.getString("brand_name");
                                                String userName = jFeed.getString("user_name");
                                                String userImage = jFeed.getString("user_image");
                                                String locationId = jFeed.getInt("location_id")+"";
                                                String offerId = jFeed.getInt("offer_id")+"";
                                                String offerTitle = jFeed.getString("offer_title");

                                                SocialFeed friendFeed = new SocialFeed(customerId, brandId, redeemedDate, brandName, userName,
                                                        userImage, locationId, offerId, offerTitle);

                                                // Equal entries, by SocialFeed's equals, are added
                                                // once, so overlapping pages do not duplicate rows.
                                                if(!feeds().contains(friendFeed)){
                                                    feeds().add(friendFeed);
                                                }

                                            } else if(offerCheckinFlag ==1){
                                                // Same keys as flag 0 minus offer id and title,
                                                // built with the seven-argument constructor.
                                                String customerId = jFeed.getInt("customer_id")+"";
                                                String brandId = jFeed.getInt("brand_id")+"";
                                                String redeemedDate = jFeed.getString("redeemed_date");
                                                String brandName = jFeed.getString("brand_name");
                                                String userName = jFeed.getString("user_name");
                                                String userImage = jFeed.getString("user_image");
                                                String locationId = jFeed.getInt("location_id")+"";

                                                SocialFeed friendFeed = new SocialFeed(customerId, brandId, redeemedDate, brandName, userName,
                                                        userImage, locationId);
                                                if(!feeds().contains(friendFeed)){
                                                    feeds().add(friendFeed);
                                                }

                                            }    else if(offerCheckinFlag ==3) {
                                                // Reward-style entries use different keys:
                                                // tb_reward_brand_id, name, customer_name,
                                                // customer_image and title.
                                                String rewardBrandId = jFeed.getInt("tb_reward_brand_id")+"";
                                                String redeemedDate = jFeed.getString("redeemed_date");
                                                String brandName = jFeed.getString("name");
                                                String userName = jFeed.getString("customer_name");
                                                String userImage = jFeed.getString("customer_image");
                                                // amount stays empty when the key is absent or null;
                                                // the last constructor argument is always empty.
                                                String amount="";
                                                if(!jFeed.isNull("amount")) {
                                                        amount=jFeed.getString("amount");
                                                }
                                                String rewardTitle = jFeed.getString("title");

                                                SocialFeed friendFeed = new SocialFeed(rewardBrandId, redeemedDate, brandName, rewardTitle, userName,
                                                        userImage,amount,"");

                                                if(!feeds().contains(friendFeed)){
                                                    feeds().add(friendFeed);
                                                }

                                            } else if(offerCheckinFlag ==2) {


                                                // Same keys as flag 3 without amount, built with the
                                                // six-argument constructor.
                                                String redeemedDate = jFeed.getString("redeemed_date");

                                                String rewardBrandId = jFeed.getInt("tb_reward_brand_id")+"";
                                                String userName = jFeed.getString("customer_name");
                                                String userImage = jFeed.getString("customer_image");
                                                String rewardTitle = jFeed.getString("title");
                                                String brandName = jFeed.getString("name");

                                                SocialFeed friendFeed = new SocialFeed(rewardBrandId,redeemedDate, brandName,rewardTitle, userName,
                                                        userImage);

                                                if(!feeds().contains(friendFeed)){
                                                    feeds().add(friendFeed);
                                                }


                                            }
                                        }

                                    }

                                }
                            }

                            mode = 0;
                            Log.e("size of near_feeds is", "" + Data.nearMeSocialFeedsAL.size());
                            // total_count decides whether scrolling to the end loads more. With a
                            // total of 45 and 40 held, one more page is requested. When
                            // total_count is missing, the call throws into the catch below, which
                            // shows the feeds parsed so far.
                            totalNearbyFeeds = jObj.getInt("total_count");

                            // Redraws only after total_count is read, so the scroll test uses the
                            // new total.
                            refresh();
                        }

                    } catch (Exception e) {
                        // Any parse error lands here: the popup appears and refresh still shows
                        // whatever was added before the error.
                        e.printStackTrace();
                        ApiCalls.dialogPopup(getActivity(), "Server error. Please try again later.");
                        refresh();
                    }
                    // Runs after both the error-reply branch and the data branch, so footer and
                    // dialog are always closed once a reply is handled.
                    loadingLayout.setVisibility(View.GONE);
                    Data.dismissLoadingDialog();
                }

                @Override
                public void failure(RetrofitError error) {
                    // Network or HTTP failures close the dialog and footer, show the no-network
                    // message and redraw the current list.
                    Data.dismissLoadingDialog();
                    loadingLayout.setVisibility(View.GONE);
                    ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
                    refresh();
                }
            });
        } else {
            // Uses the same shared message as the failure callback.
            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
        }
    }

    /**
     * Asks the server for the page of feeds that starts at limit.
     */
    void load(String acctoken, int limit, Callback<String> callback) {
        // Coordinates and offset are sent as strings built from the current Data values.
        RestClient.getApiService(getActivity()).NearMeFeed(acctoken, "" + Data.latitude, "" + Data.longitude, "" + limit, callback);
    }

    /**
     * The shared list this feed fills and shows.
     */
    ArrayList<SocialFeed> feeds() {
        // Shared through Data, so every reader of nearMeSocialFeedsAL sees the same entries this
        // fragment adds or clears.
        return Data.nearMeSocialFeedsAL;
    }

    public void shake(View v){
        // Loads the rotate animation and starts it on the given view.
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        v.startAnimation(shake);
        v.animate().setDuration(5000);
    }



    /**
     * Row view cache; index stores the row's position so the click listener can find its feed.
     */
    class ViewHolderFriendsFeed {
        ImageView userImage;
        ImageView gift_image;
        TextView userName, brandName, offerTitle, feedTime, feedDate;
        LinearLayout relative;
        int index;
    }


    /**
     * Renders localFeedsAL rows and handles taps by feed type.
     */
    public class FriendsFeedAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        ViewHolderFriendsFeed holder;

        public FriendsFeedAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Row count follows localFeedsAL, which equals the shared list after the first
            // refresh.
            return localFeedsAL.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {


            // New rows are inflated and wired once; recycled rows reuse the holder stored in their
            // tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.social_feed_list_item, null);

                holder = new ViewHolderFriendsFeed();

                holder.relative = (LinearLayout) convertView.findViewById(R.id.relative);
                holder.userImage = (ImageView) convertView.findViewById(R.id.userImage);
                holder.gift_image = (ImageView) convertView.findViewById(R.id.gift_image);

                holder.userName = (TextView) convertView.findViewById(R.id.userName);
                holder.feedTime = (TextView) convertView.findViewById(R.id.feed_time);
                holder.feedDate = (TextView) convertView.findViewById(R.id.feed_date);
                holder.brandName = (TextView) convertView.findViewById(R.id.brandName);
                holder.offerTitle = (TextView) convertView.findViewById(R.id.offerTitle);

                holder.userName.setTypeface(Data.mediumFont(getActivity()));
                holder.feedTime.setTypeface(Data.regularFont(getActivity()));
                holder.feedDate.setTypeface(Data.regularFont(getActivity()));
                holder.brandName.setTypeface(Data.regularFont(getActivity()));
                holder.offerTitle.setTypeface(Data.regularFont(getActivity()));

                // The holder is tagged on both the row and its inner layout, because the click
                // listener receives the inner layout.
                holder.relative.setTag(holder);
                convertView.setTag(holder);

                holder.relative.setLayoutParams(new AbsListView.LayoutParams(720, AbsListView.LayoutParams.WRAP_CONTENT));
                ASSL.DoMagic(holder.relative);

            } else {
                holder = (ViewHolderFriendsFeed) convertView.getTag();
            }


            // Updated on every bind so a recycled row's taps point at its current position.
            holder.index = position;

            SocialFeed friendFeed = localFeedsAL.get(position);

            holder.userName.setText(""+friendFeed.userName);

            // The stored time is converted from UTC to local and formatted; the result is split on
            // spaces.
            String s = DateOperations.convertDateTime(DateOperations.utcToLocal(friendFeed.redeemedDate));
            try{
                // The first part goes to the date field and the second and third to the time
                // field; with fewer than three parts the index error is caught and logged, leaving
                // later fields unchanged.
                String[] arrDate = s.split(" ");

                holder.feedDate.setText(""+arrDate[0]);
                holder.feedTime.setText(arrDate[1]+" "+arrDate[2]);
            }catch(Exception e){
                Log.e("e", "=" + e);
            }
            holder.brandName.setText(""+friendFeed.brandName);
            // Offer, reward and recharge rows show their title, and check-in rows a fixed label.
            if(friendFeed.feedType == SocialFeedType.OFFER_REDEMPTION){
                holder.offerTitle.setText(""+friendFeed.offerTitle);
            } else if(friendFeed.feedType == SocialFeedType.CHECKIN){
                holder.offerTitle.setText("Checked-In");
            }
            else if(friendFeed.feedType == SocialFeedType.REWARD){
                holder.offerTitle.setText(""+friendFeed.offerTitle);
            }
            else if(friendFeed.feedType == SocialFeedType.RECHARGE){
                holder.offerTitle.setText(""+friendFeed.offerTitle);
            }

            // Reward and recharge rows show the gift icon and restart its rotation; the other
            // types hide it and stop any animation from a recycled row.
            if (localFeedsAL.get(position).feedType == SocialFeedType.RECHARGE  || localFeedsAL.get(position).feedType == SocialFeedType.REWARD) {
                holder.gift_image.setVisibility(View.VISIBLE);
                holder.gift_image.clearAnimation();
                shake(holder.gift_image);
            }
            else if (localFeedsAL.get(position).feedType == SocialFeedType.OFFER_REDEMPTION  || localFeedsAL.get(position).feedType == SocialFeedType.FEED || localFeedsAL.get(position).feedType== SocialFeedType.CHECKIN){
                holder.gift_image.clearAnimation();
                holder.gift_image.setVisibility(View.GONE);
            }
            // Swaps the scheme to https in the stored feed itself, so the shared entry keeps the
            // changed address.
            if(friendFeed.userImage.contains("http://")){
                friendFeed.userImage = friendFeed.userImage.replace("http://", "https://");
            }

            try {
                // An empty image address skips loading.
                if(!friendFeed.userImage.equalsIgnoreCase("")) {
                    ImageLoader.getInstance().displayImage(friendFeed.userImage, holder.userImage, UILOptions.profileRectOptions);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // A new listener is set on each bind, replacing the one from the row's previous use.
            holder.relative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the tapped row's holder, since the adapter's holder field tracks
                    // whichever row was bound last.
                    holder = (ViewHolderFriendsFeed) v.getTag();

                    // singleOpen blocks further taps until a 300 ms handler clears it, so fast
                    // double taps open only once.
                    if (!HomeActivity.singleOpen) {
                        HomeActivity.singleOpen = true;
                        // Offer redemption stores brand id and name on HomeActivity, fetches
                        // location data with the offer id and logs an analytics event.
                        if (localFeedsAL.get(holder.index).feedType == SocialFeedType.OFFER_REDEMPTION) {

                            HomeActivity.brandId = localFeedsAL.get(holder.index).brandId;
                            HomeActivity.brandName = localFeedsAL.get(holder.index).brandName;
                            ApiCalls.fetchBrandLocationData(getActivity(), localFeedsAL.get(holder.index).brandId, localFeedsAL.get(holder.index).locationId, localFeedsAL.get(holder.index).offerId, localFeedsAL.get(holder.index).brandName);
                                FlurryAgent.logEvent("Feed location pressed");

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.singleOpen = false;
                                }
                            }, 300);
                        } else if (localFeedsAL.get(holder.index).feedType == SocialFeedType.CHECKIN) {

                            HomeActivity.brandId = localFeedsAL.get(holder.index).brandId;
                            HomeActivity.brandName = localFeedsAL.get(holder.index).brandName;
                            // Check-in takes the same path as an offer but passes an empty offer
                            // id.
                            ApiCalls.fetchBrandLocationData(getActivity(), localFeedsAL.get(holder.index).brandId, localFeedsAL.get(holder.index).locationId, "", localFeedsAL.get(holder.index).brandName);
                                FlurryAgent.logEvent("Feed location pressed");

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.singleOpen = false;
                                }
                            }, 300);
                        } else if (localFeedsAL.get(holder.index).feedType == SocialFeedType.REWARD) {

                            // Rewards clear the location, points and premium history flags, show a
                            // loading dialog, and 300 ms later close it and mark rewards as
                            // fetched.
                            HomeActivity.locationDataFetched = false;
                            HomeActivity.brandPointsFetched = false;
                            HomeActivity.PremiumHistoryFetched = false;
                            try{
                                if(Data.isDialogShowing()){
                                    Data.dismissLoadingDialog();
                                }
                                Data.showLoadingDialog(getActivity(), "Loading...");
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Data.dismissLoadingDialog();
                                    HomeActivity.RewardsDataFetched = true;
                                    HomeActivity.singleOpen = false;
                                }
                            }, 300);



                        }
                        else if (localFeedsAL.get(holder.index).feedType == SocialFeedType.RECHARGE) {

                            // Recharge takes the same steps as a reward.
                            HomeActivity.locationDataFetched = false;
                            HomeActivity.brandPointsFetched = false;
                            HomeActivity.PremiumHistoryFetched = false;
                            try{
                                if(Data.isDialogShowing()){
                                    Data.dismissLoadingDialog();
                                }
                                Data.showLoadingDialog(getActivity(), "Loading...");
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Data.dismissLoadingDialog();
                                    HomeActivity.RewardsDataFetched = true;
                                    HomeActivity.singleOpen = false;
                                }
                            }, 300);



                        }
                         else if (localFeedsAL.get(holder.index).feedType == SocialFeedType.FEED) {

                            // Plain feeds only reset all four fetched flags and the tap guard
                            // after 300 ms.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Data.dismissLoadingDialog();
                                    HomeActivity.locationDataFetched = false;
                                    HomeActivity.brandPointsFetched = false;
                                    HomeActivity.RewardsDataFetched = false;
                                    HomeActivity.PremiumHistoryFetched = false;
                                    HomeActivity.singleOpen = false;
                                }
                            }, 300);
                        }
                    }
                }
            });

            return convertView;
        }

    }

}
