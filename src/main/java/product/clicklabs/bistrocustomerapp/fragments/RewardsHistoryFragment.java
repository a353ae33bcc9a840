/*
 * Shows the user's premium reward history in a pull-to-refresh list, and also drives a Facebook
 * friends flow: login, fetching a follow/invite list and sending app requests. fetchPremiumRewards
 * sends the saved access token, rebuilds the shared Data.rewardsData list from the reply's
 * "premium_history" array and calls refresh, which toggles the empty-state header and redraws
 * PremiumRewardsAdapter. On the Facebook side, facebookLoginApprovePopup and facebookInviteClick
 * lead to facebookLogin. It saves the Facebook id, token and name to the "MyPref" preferences,
 * then calls friendsFollowData or inviteFbFriend. friendsFollowData hands the server reply to
 * LoadFriends, which appends to Data.friends on a background thread. Tapping a history row copies
 * its fields into static HomeActivity and Data fields, and HomeActivity.singleOpen blocks more
 * taps for 300 ms.
 */
package product.clicklabs.bistrocustomerapp.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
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
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.LoginActivity;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.model.FriendFollow;
import product.clicklabs.bistrocustomerapp.model.FriendInvite;
import product.clicklabs.bistrocustomerapp.model.PlacePoint;
import product.clicklabs.bistrocustomerapp.model.RewardsData;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.DateOperations;
import product.clicklabs.bistrocustomerapp.utils.UILOptions;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rmn.androidscreenlibrary.ASSL;

/**
 * Keeps no reward data of its own: the adapter reads the static Data.rewardsData list, so whatever
 * fills that list decides which rows appear on the next notifyDataSetChanged.
 */
public class RewardsHistoryFragment extends Fragment  {

    private TextView rewardText;
    private ImageView rewardImage;

    /**
     * The header and footer go on the ListView inside this wrapper, taken from getRefreshableView,
     * while the adapter and the refresh listener are set on the wrapper itself.
     */
    public PullToRefreshListView rewardsHistoryList;
    PremiumRewardsAdapter premiumRewardsAdapter;

    /**
     * frame is the inflated root of the fragment, and viewf is the list header that holds the
     * reward text and the empty-state block.
     */
    LinearLayout frame, viewf;
    /**
     * Empty-state block inside the header; refresh shows it only while Data.rewardsData has no
     * entries.
     */
    RelativeLayout rewards_layout;

    /**
     * Loading block in the list footer, hidden when the view is built.
     */
    RelativeLayout loadingLayout;
    int mLastFirstVisibleItem = 0;

    /**
     * Progress bar hidden when the view is built; the friends-list failure path hides it again.
     */
    ProgressBar load;

    /**
     * Contact emails loaded by friendsFollowData on its first call and kept on this instance, so
     * later calls skip HomeActivity.getNameEmailDetails.
     */
    ArrayList<String> emailsAL;
    /**
     * Set from the "total_length" field of each friends-list reply parsed by LoadFriends.
     */
    int totalFriendsCount = 0;

    /**
     * Empty public constructor, which Android needs to re-create the fragment from saved state.
     */
    public RewardsHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, because the fragment manager adds the returned
        // root itself.
        View rootView = inflater.inflate(R.layout.fragment_rewards_history, container, false);

        frame = (LinearLayout) rootView.findViewById(R.id.frame);
        // The root is set to fill its parent before ASSL.DoMagic runs on it.
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ASSL.DoMagic(frame);

        load = (ProgressBar) rootView.findViewById(R.id.load);
        load.setVisibility(View.GONE);


        rewardsHistoryList = (PullToRefreshListView) rootView.findViewById(R.id.rewardsHistoryList);
        // Header and footer must be added to this inner ListView, not to the pull-to-refresh
        // wrapper.
        ListView lv = rewardsHistoryList.getRefreshableView();

        viewf = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.rewards_list_header,	null);
        // Header and footer are both added before setAdapter further down, because older Android
        // versions reject addHeaderView once an adapter is set.
        lv.addHeaderView(viewf);
        // Header, footer and every list row get the same fixed width of 720 before ASSL.DoMagic
        // runs on them.
        viewf.setLayoutParams(new AbsListView.LayoutParams(720, AbsListView.LayoutParams.WRAP_CONTENT));
        ASSL.DoMagic(viewf);




        rewardText = (TextView) viewf.findViewById(R.id.reward_text);
        rewardText.setTypeface(Data.mediumFont(getActivity()));

        rewards_layout = (RelativeLayout) viewf.findViewById(R.id.rewards_layout);



        // Footer view with a loading block; it is hidden right away and shown by nothing in this
        // class.
        LinearLayout viewB = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_loading_footer,	null);

        lv.addFooterView(viewB);
        viewB.setLayoutParams(new AbsListView.LayoutParams(720, AbsListView.LayoutParams.WRAP_CONTENT));
        ASSL.DoMagic(viewB);

        loadingLayout = (RelativeLayout) viewB.findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.GONE);

        // The adapter reads Data.rewardsData directly, so an empty list gives zero rows and only
        // the header and footer show.
        premiumRewardsAdapter = new PremiumRewardsAdapter();
        rewardsHistoryList.setAdapter(premiumRewardsAdapter);

        rewardsHistoryList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // A pull always passes refresh true, so any open loading dialog is swapped for a
                // fresh one that covers this request.
                fetchPremiumRewards(true);
                // Runs as soon as the asynchronous Retrofit request has started, not when it
                // returns, so the pull spinner stops at once and the loading dialog shows progress
                // instead.
                rewardsHistoryList.onRefreshComplete();

            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows the header's empty-state block when Data.rewardsData has no entries and hides it
     * otherwise, then redraws the adapter. LoadFriends also calls it after filling Data.friends,
     * which redraws this rewards list.
     */
    public void refresh() {

        if(Data.rewardsData.size()==0) {
            rewards_layout.setVisibility(View.VISIBLE);
        }
        else {
            rewards_layout.setVisibility(View.GONE);
        }
        premiumRewardsAdapter.notifyDataSetChanged();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    //retrofit call to fetch rewards history
    public void fetchPremiumRewards(boolean refresh) {

        // Checks, dialogs and callbacks here use the static HomeActivity.act instead of
        // getActivity; only the offline branch at the end uses getActivity. With refresh true any
        // open dialog is replaced by a new "Loading..." one; with false an open dialog is only
        // dismissed, and no dialog shows while the request runs.
        if (AppStatus.getInstance(HomeActivity.act).isOnline(HomeActivity.act)) {

            if(refresh){
                if (Data.isDialogShowing())
                    Data.dismissLoadingDialog();

                try {
                    // If the dialog fails to show, the exception is only logged and the request
                    // still goes out.
                    Data.showLoadingDialog(HomeActivity.act, "Loading...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else{
                if (Data.isDialogShowing())
                    Data.dismissLoadingDialog();
            }

            // The token saved under "app_access_token" in "MyPref" goes with the request; if none
            // is saved, an empty string is sent.
            SharedPreferences pref = HomeActivity.act.getSharedPreferences("MyPref", HomeActivity.act.MODE_PRIVATE);
            String acctoken = pref.getString("app_access_token", "");

            RestClient.getApiService(HomeActivity.act).PremiumRewards(acctoken, new Callback<String>() {

                // Held as a field of the callback object; each success call replaces it with the
                // newly parsed reply.
                JSONObject jObj;

                @Override
                public void success(String s, Response response) {
                    Log.e("Server response me", "response = " + response);
                    try {
                        jObj = new JSONObject(s);

                        // A present, non-null "error" key marks a failed request, and its "flag"
                        // picks the message. A reply with "error" but no "flag" throws in getInt
                        // and ends in the catch below as a server error.
                        if (!jObj.isNull("error")) {
                            int flag = jObj.getInt("flag");

                            if (flag == 400) {
                                ApiCalls.dialogPopup(HomeActivity.act, "Oops! Something went wrong. Please try again later.");
                            } else if (flag == 401) {
                                // A 401 flag logs the user out through HomeActivity instead of
                                // showing a message.
                                HomeActivity.logoutUser(HomeActivity.act);
                            } else if (flag == 402) {
                                ApiCalls.dialogPopup(HomeActivity.act, "Your request cannot be executed. Please try again later.");
                            } else if (flag == 403) {
                                // Only a 403 flag shows the server's own "error" text to the user.
                                String message = jObj.getString("error");
                                ApiCalls.dialogPopup(HomeActivity.act, message);
                            } else {
                                ApiCalls.dialogPopup(HomeActivity.act, "Some error occurred. Please try again later");
                            }
                        } else {

                            JSONArray premium_history;

                            try{
                                // A missing or non-array "premium_history" becomes null instead of
                                // failing the whole reply.
                                premium_history = jObj.getJSONArray("premium_history");
                            }
                            catch (Exception e){
                                premium_history = null;
                            }

                            // Cleared before parsing, so a reply with an empty or missing array
                            // leaves the list empty, and refresh then shows the empty-state block.
                            Data.rewardsData.clear();

                            if (premium_history != null && premium_history.length() > 0) {
                                for (int i = 0; i < premium_history.length(); i++) {
                                    // Each entry starts from "", so one without an optional field
                                    // does not show the previous entry's value.
                                    String rechargeId = "";
                                    String status = "";
                                    String operator = "";
                                    String phoneNumber = "";
                                    String transaction_id = "";
                                    String amount = "";
                                    String rewardCouponId = "";
                                    String CouponCode = "";
                                    String pin = "";
                                    String operatorType = "";

                                    // The seven fields read here are required: a missing key or
                                    // wrong type throws, which ends the loop and sends control to
                                    // the outer catch. Integers become strings here, so a type of
                                    // 2 from the server is stored as "2".
                                    String deductedPoints = premium_history.getJSONObject(i).getInt("points_deducted")+"";
                                    String image = premium_history.getJSONObject(i).getString("image");
                                    String type = premium_history.getJSONObject(i).getInt("type")+"";
                                    String rewardName = premium_history.getJSONObject(i).getString("name");
                                    // Stored as received; getView converts it to local time each
                                    // time the row is drawn.
                                    String timestamp = premium_history.getJSONObject(i).getString("timestamp")+"";
                                    String rewardTitle = premium_history.getJSONObject(i).getString("title")+"";
                                    String rewardBrandId = premium_history.getJSONObject(i).getString("tb_reward_brand_id");

                                    // Type "1" carries coupon fields (coupon id, code, pin). Type
                                    // "2" carries recharge fields (recharge id, status, operator,
                                    // mobile, order id, amount). A field absent or JSON null stays
                                    // "".
                                    if(type.equalsIgnoreCase("1")){
                                        if (!premium_history.getJSONObject(i).isNull("tb_rewards_coupon_id")) {
                                            rewardCouponId = premium_history.getJSONObject(i).getInt("tb_rewards_coupon_id") + "";
                                        }
                                        if (!premium_history.getJSONObject(i).isNull("coupon")) {
                                            CouponCode = premium_history.getJSONObject(i).getString("coupon") + "";
                                        }
                                        if (!premium_history.getJSONObject(i).isNull("pin")) {
                                            pin = premium_history.getJSONObject(i).getString("pin") + "";
                                        }
                                    }
                                    else if(type.equalsIgnoreCase("2")){
                                        if (!premium_history.getJSONObject(i).isNull("tb_recharge_id")) {
                                            rechargeId = premium_history.getJSONObject(i).getInt("tb_recharge_id")+"";
                                        }
                                        if (!premium_history.getJSONObject(i).isNull("status")) {
                                            // Recharge status is stored as text; getView reads "0"
                                            // and "1" as credits spent and "2" as credits
                                            // refunded.
                                            status = premium_history.getJSONObject(i).getInt("status") + "";
                                        }
                                        if (!premium_history.getJSONObject(i).isNull("operator")) {
                                            operator = premium_history.getJSONObject(i).getString("operator");
                                        }
                                        if (!premium_history.getJSONObject(i).isNull("operator_type")) {
                                            operatorType = premium_history.getJSONObject(i).getString("operator_type");
                                        }
                                        if (!premium_history.getJSONObject(i).isNull("mobile")) {
                                            phoneNumber = premium_history.getJSONObject(i).getString("mobile");
                                        }
                                        if (!premium_history.getJSONObject(i).isNull("client_order_id")) {
                                            transaction_id = premium_history.getJSONObject(i).getString("client_order_id");
                                        }
                                        if (!premium_history.getJSONObject(i).isNull("amount")) {
                                            // For recharges this amount, not points_deducted, is
                                            // what the row shows as credits spent or refunded.
                                            amount = premium_history.getJSONObject(i).getString("amount");
                                        }
                                    }

                                    // Every argument is a String matched by position, so
                                    // reordering them would still compile but fill the wrong
                                    // RewardsData fields.
                                    RewardsData rewardsData = new RewardsData(rechargeId, rewardBrandId, deductedPoints, type,
                                            timestamp, rewardTitle, status, operator, phoneNumber,
                                            transaction_id, amount, rewardName, image, rewardCouponId, CouponCode, pin, operatorType);

                                    // Entries are appended in the order the server sends them,
                                    // which is the order the rows appear.
                                    Data.rewardsData.add(rewardsData);
                                }
                            }
                            // refresh() runs only after the whole array parsed. Any exception from
                            // an entry jumps to the catch below and skips it; the catch still tells
                            // the list of the entries parsed so far.
                            refresh();
                        }
                    } catch (Exception e) {
                        // Missing required fields, bad JSON or a failing popup all end here, and
                        // the server-error popup is shown.
                        e.printStackTrace();
                        premiumRewardsAdapter.notifyDataSetChanged();
                        ApiCalls.dialogPopup(HomeActivity.act, "Server error. Please try again later.");
                    }
                    // Reached after every success path, whether an error flag, a parsed list or a
                    // caught exception, so each of them closes the dialog opened before the
                    // request.
                    Data.dismissLoadingDialog();
                }

                @Override
                public void failure(RetrofitError error) {
                    // A network or HTTP failure closes the dialog and shows Data.errorMessage in
                    // the no-network popup.
                    Data.dismissLoadingDialog();
                    ApiCalls.dialogNoNetPopup(HomeActivity.act, Data.errorMessage);
                }
            });
        } else {
            // When offline no request is sent and no loading dialog is touched.
            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
        }
    }


    /**
     * Builds a full-screen translucent confirmation dialog with the given title and message. Back
     * presses and outside taps cannot close it. Cancel only dismisses it; OK dismisses it and
     * calls facebookLogin with flag 0, so the friends list is loaded after login. Any exception
     * while building it is only logged, and no dialog appears.
     */
    void facebookLoginApprovePopup(String title, String message) {
        try {
            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
            dialog.setContentView(R.layout.custom_message_dialog);
            FrameLayout frameLayout = (FrameLayout)dialog.findViewById(R.id.rv);
            new ASSL(getActivity(), frameLayout, 1184, 720, true);


            // Dims the screen behind the dialog by 0.6; FLAG_DIM_BEHIND is what makes dimAmount
            // take effect.
            dialog.getWindow().getAttributes().dimAmount = 0.6f;
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            final TextView textHead = (TextView) dialog.findViewById(R.id.textHead); textHead.setTypeface(Data.mediumFont(getActivity()));
            final TextView textMessage = (TextView) dialog.findViewById(R.id.textMessage); textMessage.setTypeface(Data.lightFont(getActivity()));
            textMessage.setMovementMethod(new ScrollingMovementMethod());
            // The message scrolls inside its text view once it grows past 800 units scaled by
            // ASSL.Yscale.
            textMessage.setMaxHeight((int) (800f * ASSL.Yscale()));



            textHead.setText(title);
            textMessage.setText(message);

            Button btnOk = (Button) dialog.findViewById(R.id.btnOk); btnOk.setTypeface(Data.mediumFont(getActivity()));
            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel); btnCancel.setTypeface(Data.mediumFont(getActivity()));

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Flag 0 with an empty id: after login the friends list is fetched, and the id
                    // is not used.
                    facebookLogin(0, "");
                }
            });


            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Opens a new Facebook session with read permissions and, once the user is known, saves their
     * details and continues by flag: 0 loads the friends list with friendsFollowData(true), 1
     * sends an app request to userId, and any other value stops after saving. When offline it
     * shows the no-network popup and opens nothing.
     */
    public void facebookLogin(final int flag, final String userId) {
        if (!AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
        } else {
            // The new session replaces LoginActivity.session and becomes the active one;
            // facebookInviteClick checks it and inviteFbFriend passes the active session to the
            // WebDialog.
            LoginActivity.session = new Session(getActivity());
            Session.setActiveSession(LoginActivity.session);

            // Adds raw-response logging to the Facebook SDK's global settings, which stays on
            // after this login.
            Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
            Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
            openRequest.setPermissions(Arrays.asList("email", "user_friends", "user_photos"));

            try {
                // If LoginActivity.isSystemPackage accepts the installed Facebook app's package
                // info, login through that app is suppressed; otherwise the app is tried first,
                // with the web dialog as fallback. If the app is not installed, getPackageInfo
                // throws NameNotFoundException, which is only logged, and the request keeps the
                // SDK's default login behavior.
                if (LoginActivity.isSystemPackage(getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0))) {
                    openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
                } else {
                    openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            openRequest.setCallback(new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // When the first callback sees an open session, openActiveSession is called
                    // again with the login UI allowed and a second callback that does the real
                    // work; a closed session at this level does nothing.
                    if (session.isOpened()) {
                        Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {
                            @Override
                            public void call(Session session, SessionState state, Exception exception) {
                                Log.v("session.isOpened()", session.isOpened() + "");
                                Log.v("app id", session.getApplicationId() + "");


                                if (session.isOpened()) {
                                    Log.e("heyyy", "Logged in...");
                                    // The token is kept in Data and later saved to preferences for
                                    // friendsFollowData to send.
                                    Data.fbAccessToken = session.getAccessToken();

                                    // This dialog covers the Graph "me" request, and its callback
                                    // dismisses it first, whatever the result.
                                    Data.showLoadingDialog(getActivity(), "Loading...");
                                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                                        @Override
                                        public void onCompleted(GraphUser user, com.facebook.Response response) {
                                            Data.dismissLoadingDialog();
                                            if (user != null) {
                                                Data.fbId = user.getId();
                                                Data.fbName = user.getName();
                                                Data.fbUserName = user.getUsername();

                                                try {
                                                    // A missing email key gives null, which is kept,
                                                    // because "".equalsIgnoreCase(null) is false. Only
                                                    // an empty string, or an exception such as a failed
                                                    // cast of a non-string value, switches to the
                                                    // username plus "@facebook.com".
                                                    Data.userEmail = (String) user.asMap().get("email");
                                                    if ("".equalsIgnoreCase(Data.userEmail)) {
                                                        Data.userEmail = user.getUsername() + "@facebook.com";
                                                    }
                                                } catch (Exception e2) {
                                                    Data.userEmail = user.getUsername() + "@facebook.com";
                                                    e2.printStackTrace();
                                                }
                                                Log.e("Data.fbId", "=" + Data.fbId);
                                                Log.e("Data.fbName", "=" + Data.fbName);
                                                Log.e("Data.fbUserName", "=" + Data.fbUserName);
                                                Log.e("Data.userEmail", "=" + Data.userEmail);


                                                // These values must be committed before
                                                // friendsFollowData runs, because it reads
                                                // login_via, facebook_id and facebook_access_token
                                                // from the same file and does nothing unless
                                                // login_via is "facebook".
                                                SharedPreferences pref = getActivity().getSharedPreferences("MyPref", getActivity().MODE_PRIVATE);
                                                SharedPreferences.Editor editor = pref.edit();
                                                editor.putString("login_via", "facebook");
                                                editor.putString("facebook_id", Data.fbId);
                                                editor.putString("facebook_access_token", Data.fbAccessToken);
                                                editor.putString("facebook_name", Data.fbName);
                                                editor.commit();

                                                // Connectivity is checked again after the login
                                                // round trip before the follow-up request.
                                                if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {

                                                    if (flag == 0) {
                                                        friendsFollowData(true);
                                                    } else if (flag == 1) {
                                                        inviteFbFriend(userId);
                                                    }

                                                } else {
                                                    ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
                                                }
                                            } else {
                                                // A null user from the Graph request means no
                                                // details were saved and nothing follows.
                                                ApiCalls.dialogPopup(getActivity(), "Error in fetching information from Facebook.");
                                            }
                                        }
                                    });
                                } else if (session.isClosed()) {
                                    // A closed session in the second callback only clears any
                                    // loading dialog.
                                    Data.dismissLoadingDialog();
                                }
                            }
                        });
                    } else if (session.isClosed()) {
                    }
                }
            });

            LoginActivity.session.openForRead(openRequest);
        }
    }

    //retrofit call to fetch friends follow list
    public void friendsFollowData(boolean refresh) {

        // Requests the friends follow/invite list only for a user whose saved login_via is
        // "facebook". For any other value, including the "email" default, it returns without a
        // dialog, request or message. With refresh true, an open dialog is replaced and
        // Data.friends is cleared first; with false, a dialog is shown and new friends are
        // appended to the current list.
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {


            SharedPreferences pref = getActivity().getSharedPreferences("MyPref", getActivity().MODE_PRIVATE);
            String acctoken = pref.getString("app_access_token", "");
            Log.e("access token", "..");

            String userEmail = pref.getString("user_email", "");
            Log.e("user_email", userEmail + "..");

            String loginVia = pref.getString("login_via", "email");
            Log.e("login_via", loginVia + "..");

            if (loginVia.equalsIgnoreCase("facebook")) {

                if(refresh) {
                    if (Data.isDialogShowing())
                        Data.dismissLoadingDialog();

                    try {
                        Data.showLoadingDialog(getActivity(), "Loading...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Clearing here also makes the count sent below "0", so the request starts
                    // from an empty list.
                    Data.friends.clear();
                }
                else{
                    // Unlike the refresh branch, an already open dialog is not dismissed first.
                    try {
                        Data.showLoadingDialog(getActivity(), "Loading...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String facebookId = pref.getString("facebook_id", "");
                Log.e("facebook_id", facebookId + "..");

                String facebookAccessToken = pref.getString("facebook_access_token", "");
                Log.e("facebook_access_token", "..");

                // Read and logged only; the request below does not send the name.
                String facebookName = pref.getString("facebook_name", "");
                Log.e("facebook_name", facebookName + "..");

                String emails = "";
                // Contacts are read once and cached; an empty result is cached too, so later calls
                // send an empty email string without reading contacts again.
                if(emailsAL == null){
                    emailsAL = HomeActivity.getNameEmailDetails(getActivity());
                }
                if(emailsAL.size() > 0) {
                    emails = emailsAL + "";
                    emails = emails.substring(1, emails.length() - 1).replace(", ", ",");
                }

                // The last argument is the number of friends already held, sent as text: "0" after
                // a refresh, otherwise the count loaded so far.
                RestClient.getApiService(getActivity()).FollowerList(acctoken, facebookId, facebookAccessToken, emails, Data.friends.size()+"", new Callback<String>() {
                    JSONObject jObj;

                    @Override
                    public void success(String s, Response response) {
                        Log.e("Server response", "response = " + response);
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
                                    String message = jObj.getString("error");
                                    ApiCalls.dialogPopup(getActivity(), message);
                                } else {
                                    ApiCalls.dialogPopup(getActivity(), "Some error occurred. Please try again later");
                                }
                            } else {
                                // Parsing moves to LoadFriends on a background thread; the dialog
                                // is dismissed just below, before that parsing finishes.
                                new LoadFriends(jObj).execute();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("e", "=" + e);
                            ApiCalls.dialogPopup(getActivity(), "Network Error. Please try again later.");
                        }
                        Data.dismissLoadingDialog();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure the progress bar is hidden along with the dialog, and
                        // Data.errorMessage is shown.
                        load.setVisibility(View.GONE);
                        Data.dismissLoadingDialog();
                        ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
                    }
                });
            }
        } else {
            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
        }
    }

    /**
     * Invites directly while LoginActivity.session is non-null and not closed. Otherwise it logs
     * in first with flag 1, so facebookLogin invites userId afterwards. When offline, either
     * branch only shows the no-network popup.
     */
    public void facebookInviteClick(String userId) {

        if (LoginActivity.session != null && !LoginActivity.session.isClosed()) {
            if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
                inviteFbFriend(userId);
            } else {
                ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
            }
        } else {
            if (!AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
                ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
            } else {
                facebookLogin(1, userId);
            }
        }


    }


    /**
     * Opens Facebook's "apprequests" web dialog for the given user with the currently active
     * session, and reports the outcome with a toast or a popup.
     */
    public void inviteFbFriend(final String userId) {
        Bundle parameters = new Bundle();
        parameters.putString("message", "Bistro offers App request");
        parameters.putString("to", userId + "");
        parameters.putString("message", "Download app now to get started. Available on Google Play Store and App Store");
        parameters.putString("data", "Get amazing offers and discounts at your favorite restaurants");

        // The active session, set by facebookLogin or kept from before, authorizes the dialog.
        WebDialog.Builder builder = new WebDialog.Builder(getActivity(), Session.getActiveSession(), "apprequests", parameters);
        builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                Log.e("values", "=" + values);
                Log.e("error", "=" + error);
                // A user cancel and any other Facebook error get different toasts.
                if (error != null) {
                    if (error instanceof FacebookOperationCanceledException) {
                        Toast.makeText(getActivity(),
                                "Request cancelled", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(getActivity(),
                                "Network Error", Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    // A result with no "request" id means the dialog closed without sending, so it
                    // is reported as a cancel.
                    final String requestId = values.getString("request");
                    if (requestId != null) {
                        ApiCalls.dialogPopup(getActivity(), "App Request sent.");
                    } else {
                        Toast.makeText(getActivity(), "Request cancelled",Toast.LENGTH_SHORT)
                                .show();
                    }
                }

            }
        });


        WebDialog webDialog = builder.build();
        webDialog.show();
    }

    /**
     * Holds the views of one friend row: its position, container, picture, follow button and name.
     */
    class ViewHolderFriendFollow {
        int idPos;
        RelativeLayout relative;
        ImageView userImage, follow;

        TextView userName;
    }

    /**
     * Parses a friends-list reply on a worker thread and appends each user to Data.friends, then
     * reports or redraws on the main thread. Registered users (chk_reg_unreg_user 1) become
     * FriendFollow. Unregistered ones (0) become FriendInvite, built from Facebook id and name
     * when their flag is 0 and from email otherwise; any other value is skipped.
     */
    class LoadFriends extends AsyncTask<String, Integer, String> {

        JSONObject jObj;

        public LoadFriends(JSONObject jObj) {
            this.jObj = jObj;
        }

        @Override
        protected String doInBackground(String... strings) {

            // A missing "users" array is ignored and leaves users null, so nothing is added;
            // "total_length" is still required below.
            JSONArray users = null;
            try {
                users = jObj.getJSONArray("users");
            } catch (Exception e) {

            }

            try {
                // A missing or non-integer "total_length" returns "error" before any user is read.
                totalFriendsCount = jObj.getInt("total_length");

                if (users != null && users.length() > 0) {
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject userObj = users.getJSONObject(i);

                        int registerFlag = userObj.getInt("chk_reg_unreg_user");

                        if (registerFlag == 1) {
                            String customerId = userObj.getString("customer_id");
                            String customerName = userObj.getString("customer_name");
                            String customerImage = userObj.getString("customer_image");
                            int status = userObj.getInt("status");

                            FriendFollow friendFollow = new FriendFollow(customerId, customerName, customerImage, status);

                            // Data.friends is only appended to here; friendsFollowData clears it
                            // on refresh.
                            Data.friends.add(friendFollow);

                        } else if(registerFlag == 0) {
                            int flag = userObj.getInt("flag");
                            FriendInvite friendInvite;
                            if (flag == 0) {
                                String fbId = userObj.getString("fb_id");
                                String fbName = userObj.getString("fb_name");

                                friendInvite = new FriendInvite(flag, fbName, fbId);
                            } else {
                                String email = userObj.getString("email");

                                friendInvite = new FriendInvite(flag, email);
                            }
                            Data.friends.add(friendInvite);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Users added before the failing entry stay in Data.friends.
                return "error";
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread. On error only a popup appears and followInviteFetched keeps
            // its value; on success the list redraws and followInviteFetched becomes true.
            if(s.equalsIgnoreCase("error")){
                ApiCalls.dialogPopup(getActivity(), "Network Error. Please try again later..");
            }
            else {

                refresh();

                Data.followInviteFetched = true;

            }
        }
    }


    /**
     * Holds the views of one reward-history row, reused through the row's tag.
     */
    class ViewHolderAllPoints {

        int idPos;

        LinearLayout relative;
        RelativeLayout whiteBox;
        ImageView brandImage, upperBar, bottomBar, qrCode;

        TextView rewardTitle, transactionId, rewardPoints, dateTime, Time;
    }


    /**
     * Adapter with one row per entry in Data.rewardsData. getCount reads the size on each call, so
     * the list must be notified after Data.rewardsData changes, as refresh does.
     */
    public class PremiumRewardsAdapter extends BaseAdapter {

        LayoutInflater inflater = null;

        /**
         * One holder field is shared by every getView call and click handler; each use sets it,
         * from a new holder or from a view tag, before reading it.
         */
        ViewHolderAllPoints holder;

        public PremiumRewardsAdapter() {
            // Needs the fragment to be attached, because getActivity supplies the system service.
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return Data.rewardsData.size();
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
            // A new row is inflated only when no recycled view is passed in; a recycled row brings
            // its holder back through the view tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.rewards_history_list_item, null);
                holder = new ViewHolderAllPoints();

                holder.relative = (LinearLayout) convertView.findViewById(R.id.relative);
                holder.whiteBox = (RelativeLayout)convertView.findViewById(R.id.whiteBox);
                holder.brandImage = (ImageView) convertView.findViewById(R.id.brandImage);
                holder.bottomBar = (ImageView) convertView.findViewById(R.id.bottomBar);
                holder.upperBar = (ImageView) convertView.findViewById(R.id.upperBar);

                holder.rewardTitle = (TextView) convertView.findViewById(R.id.rewardTitle);
                holder.transactionId = (TextView) convertView.findViewById(R.id.transactionId);
                holder.dateTime = (TextView) convertView.findViewById(R.id.dateTime);
                holder.Time = (TextView) convertView.findViewById(R.id.Time);
                holder.rewardPoints = (TextView) convertView.findViewById(R.id.BalancePoints);

                holder.rewardTitle.setTypeface(Data.mediumFont(getActivity()));
                holder.transactionId.setTypeface(Data.regularFont(getActivity()));
                holder.dateTime.setTypeface(Data.regularFont(getActivity()));
                holder.Time.setTypeface(Data.regularFont(getActivity()));
                holder.rewardPoints.setTypeface(Data.regularFont(getActivity()));

                // The holder is tagged on both the row and its inner container; the click
                // listener, set on the container, reads it back from there.
                holder.relative.setTag(holder);
                convertView.setTag(holder);

                holder.relative.setLayoutParams(new AbsListView.LayoutParams(720, AbsListView.LayoutParams.WRAP_CONTENT));
                ASSL.DoMagic(holder.relative);

            } else {
                holder = (ViewHolderAllPoints) convertView.getTag();
            }

            //set all text and images here

            RewardsData rewardsData = Data.rewardsData.get(position);

            holder.rewardTitle.setText(rewardsData.RewardTitle+"");

            // Type "1" shows the coupon code and the points deducted; every other type is drawn as
            // a recharge, with its order id and amount.
            if(rewardsData.Type.equalsIgnoreCase("1")){
                holder.transactionId.setText("Coupon Code: "+rewardsData.CouponCode);
                holder.rewardPoints.setText("Credits Spent: "+rewardsData.PointsDeducted);
            }
            else{
                holder.transactionId.setText("Transaction Id: "+rewardsData.ClientOrderId);

                // Status "0" or "1" counts as spent and "2" as refunded, with the recharge amount
                // in both cases.
                if(rewardsData.RewardStatus.equalsIgnoreCase("0") || rewardsData.RewardStatus.equalsIgnoreCase("1")){
                    holder.rewardPoints.setText("Credits Spent: "+rewardsData.amount);
                }
                else if(rewardsData.RewardStatus.equalsIgnoreCase("2")){
                    holder.rewardPoints.setText("Credits Refunded: "+rewardsData.amount);
                }
            }
            // The UTC timestamp is converted to local time and formatted. The part before the
            // first space is the date and the rest the time with its AM/PM. The formatted string
            // must contain a space, or index 1 throws.
            holder.dateTime.setText(DateOperations.convertDateTime(DateOperations.utcToLocal(rewardsData.Timestamp)).split(" ")[0]);
            holder.Time.setText(DateOperations.convertDateTime(DateOperations.utcToLocal(rewardsData.Timestamp)).split(" ", 2)[1]);

            // Rows form a vertical timeline: the first row hides the bar above it and the last
            // hides the bar below. With three rows, row 0 has a transparent upper bar, rows 0 and
            // 1 show a bottom bar and row 2 does not.
            if (position == 0) {
                holder.upperBar.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            } else {
                holder.upperBar.setBackgroundColor(getActivity().getResources().getColor(R.color.red_bright));
            }

            if (position < getCount() - 1) {
                holder.bottomBar.setVisibility(View.VISIBLE);
            } else {
                holder.bottomBar.setVisibility(View.GONE);
            }


            try{
                // For an empty image URL the loader drops any load still pending for a recycled
                // row and shows its placeholder. Exceptions from the image loader only get logged.
                ImageLoader.getInstance().displayImage(rewardsData.Image, holder.brandImage, UILOptions.roundedOptions);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            // A new listener is set on each bind, so it captures this call's position; the entry
            // is read from Data.rewardsData only when the tap happens.
            holder.relative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // singleOpen blocks a second tap until the 300 ms runnable below resets it;
                    // a blocked tap does nothing at all.
                    if (HomeActivity.singleOpen) {
                        return;
                    }
                    Log.i("xxxx22222","xxxxx222");
                    // The holder is taken from the tapped container's tag, so it matches the
                    // tapped row and not the last row bound.
                    holder = (ViewHolderAllPoints) v.getTag();

                    // Cleared, then set from the tapped row.
                    Data.RewardType = "";

                    if (!HomeActivity.singleOpen) {
                        Log.i("xxxx333", "xxxxx333");
                        HomeActivity.singleOpen = true;

                        // RewardType is set for every accepted tap, but only types "1" and "2"
                        // fill a hand-off object; any other type leaves placePoint and coupon as
                        // they were.
                        Data.RewardType = Data.rewardsData.get(position).Type;

                        // A recharge entry (type "2") is handed over as a PlacePoint in
                        // HomeActivity.placePoint. A coupon entry (type "1") is handed over as a
                        // three-field RewardsData in HomeActivity.coupon.
                        if(Data.rewardsData.get(position).Type.equalsIgnoreCase("2")){
                            String phone = Data.rewardsData.get(position).Mobile;
                            String TransactionId = Data.rewardsData.get(position).ClientOrderId;
                            String RechargeAmount = Data.rewardsData.get(position).amount;
                            String Status = Data.rewardsData.get(position).RewardStatus;
                            String Operator = Data.rewardsData.get(position).Operator;
                            String OperatorType = Data.rewardsData.get(position).OperatorType;
                            String Type = Data.rewardsData.get(position).Type;
                            String Date = Data.rewardsData.get(position).Timestamp;

                            // All eight arguments are Strings matched by position, so their order
                            // must follow the PlacePoint constructor.
                            HomeActivity.placePoint = new PlacePoint(phone, TransactionId, RechargeAmount, Status, Operator, OperatorType, Type, Date);
                        }
                        else if(Data.rewardsData.get(position).Type.equalsIgnoreCase("1")){
                            String RewardName = Data.rewardsData.get(position).Name;
                            String RewardCouponNo = Data.rewardsData.get(position).CouponCode;
                            String RewardPin = Data.rewardsData.get(position).Pin;

                            HomeActivity.coupon = new RewardsData(RewardName, RewardCouponNo, RewardPin);
                        }

                        // These three HomeActivity flags are reset to false on each accepted tap.
                        HomeActivity.locationDataFetched = false;
                        HomeActivity.brandPointsFetched = false;
                        HomeActivity.RewardsDataFetched = false;
                    }


                    try {
                        if (Data.isDialogShowing())
                            Data.dismissLoadingDialog();

                        // The loading dialog stays up for the 300 ms delay below.
                        Data.showLoadingDialog(getActivity(), "Loading...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // The Handler is created inside the click, on the main thread, so the runnable
                    // runs there after 300 ms. Until it runs, the dialog stays up and the tap lock
                    // stays set.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            Data.dismissLoadingDialog();
                            // PremiumHistoryFetched is set to true as the dialog closes, just
                            // before taps are allowed again.
                            HomeActivity.PremiumHistoryFetched = true;

                            HomeActivity.singleOpen = false;
                        }
                    }, 300);
                }
            });

            // The same row view is returned whether it was newly inflated or recycled.
            return convertView;
        }
    }

}
