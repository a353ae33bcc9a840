/*
 * Builds the friends screen: a pull-to-refresh list of people the user can follow or invite,
 * backed by the shared `Data.friends` list. `friendsFollowData` sends the stored tokens, Facebook
 * id and device contact emails to the server, with the current list size as the page offset.
 * `LoadFriends` parses each reply off the UI thread and appends it to `Data.friends`; then
 * `refresh` redraws `FriendFollowAdapter`. Friends need a Facebook login, so `facebookLogin` opens
 * a session, saves the profile to the "MyPref" preferences, and then either reloads friends or
 * sends one app request. The row buttons start follow/unfollow calls, Facebook app requests or an
 * email share intent.
 */
package product.clicklabs.bistrocustomerapp.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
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
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.LoginActivity;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.interfaces.Friend;
import product.clicklabs.bistrocustomerapp.model.FriendFollow;
import product.clicklabs.bistrocustomerapp.model.FriendInvite;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.UILOptions;

import retrofit.Callback;
import retrofit.RetrofitError;

import rmn.androidscreenlibrary.ASSL;

/**
 * The fragment keeps no list of its own: the adapter, the scroll pager and the loaders all read
 * and change the static `Data.friends`, so any change to that list must be followed by
 * `notifyDataSetChanged` before the list view draws again.
 */
public class FriendsFragment extends Fragment {

    /**
     * Lives in the list header, so it scrolls with the rows; it is shown only while `Data.friends`
     * is empty.
     */
    TextView noFriends;

    public PullToRefreshListView friendsFollowList;
    FriendFollowAdapter friendFollowAdapter;
    /**
     * Contact emails are cached after the first fetch, so later pages and refreshes send the same
     * set without reading the contacts again.
     */
    ArrayList<String> emailsAL;

    /**
     * Holds the first visible position from the previous scroll event; a larger current value
     * means the user is scrolling down, and only then is another page asked for.
     */
    int mLastFirstVisibleItem = 0;
    LinearLayout frame;
    ProgressBar load;
    RelativeLayout loadingLayout;
    /**
     * The server's "total_length" for the whole friend list, set by `LoadFriends`; while it
     * exceeds `Data.friends.size()` more pages remain.
     */
    int totalFriendsCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.friends_fragment, container, false);

        frame = (LinearLayout) rootView.findViewById(R.id.frame);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ASSL.DoMagic(frame);

        load = (ProgressBar) rootView.findViewById(R.id.load);

        load.setVisibility(View.GONE);

        friendsFollowList = (PullToRefreshListView) rootView.findViewById(R.id.friendsFollowList);
        ListView lv = friendsFollowList.getRefreshableView();

        // The header and footer are added to the inner `ListView` before `setAdapter` below, so
        // they sit around the adapter rows.
        LinearLayout header = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.friends_list_header, null);
        lv.addHeaderView(header);
        header.setLayoutParams(new AbsListView.LayoutParams(720, ViewGroup.LayoutParams.WRAP_CONTENT));
        ASSL.DoMagic(header);

        noFriends = (TextView) header.findViewById(R.id.noFriends);
        noFriends.setTypeface(Data.mediumFont(getActivity()));
        noFriends.setText("No friends found.");


        LinearLayout viewB = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_loading_footer, null);
        lv.addFooterView(viewB);
        viewB.setLayoutParams(new AbsListView.LayoutParams(720, ViewGroup.LayoutParams.WRAP_CONTENT));
        ASSL.DoMagic(viewB);

        // Footer spinner, hidden from the start; nothing in this class shows it again, and paging
        // progress is shown through the loading dialog instead.
        loadingLayout = (RelativeLayout) viewB.findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.GONE);
        // The adapter's constructor calls `getActivity()`, so it is built here, when the fragment
        // is attached.
        friendFollowAdapter = new FriendFollowAdapter();
        friendsFollowList.setAdapter(friendFollowAdapter);


        friendsFollowList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Acts only on events from the inner list view, matched by view id.
                if (view.getId() == friendsFollowList.getRefreshableView().getId()) {
                    final int currentFirstVisibleItem = view.getFirstVisiblePosition();
                    if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                        // Paging also needs the activity's top bar to be visible; with it hidden,
                        // scrolling down fetches nothing.
                        if (HomeActivity.topBar.getVisibility() == View.VISIBLE) {
                            // Load the next page once the end of the list is reached
                            int lastItem = firstVisibleItem + visibleItemCount;
                            // Example: 20 friends loaded, first visible 5 and 15 rows visible
                            // gives lastItem 20, equal to the size; if the total is 45 (more than
                            // 20), the next page is fetched with offset 20 and appended rather
                            // than replacing the list.
                            if (lastItem == Data.friends.size() && (totalFriendsCount > Data.friends.size())) {
                                friendsFollowData(false);
                            }
                        }
                    }
                    // Updated on every event from the list, downward or not, so the next
                    // comparison uses this position.
                    mLastFirstVisibleItem = currentFirstVisibleItem;
                }
            }
        });

        friendsFollowList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                // A pull clears the list and reloads from offset 0; the spinner is closed right
                // away, and the loading dialog shows progress instead.
                friendsFollowData(true);
                friendsFollowList.onRefreshComplete();
            }
        });

        return rootView;
    }

    /**
     * Hides the empty message on leaving; `onResume` decides again from the list contents.
     */
    @Override
    public void onPause() {
        noFriends.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Data.friends.size() == 0) {
            noFriends.setVisibility(View.VISIBLE);
        } else {
            noFriends.setVisibility(View.GONE);
        }

    }

    /**
     * Call after any change to `Data.friends`: it sets the empty message and redraws the rows.
     */
    public void refresh() {
        if (Data.friends.size() == 0) {
            noFriends.setVisibility(View.VISIBLE);
        } else {
            noFriends.setVisibility(View.GONE);
        }
        friendFollowAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only until a page has been parsed once; after that, coming back to this screen
        // shows the rows kept in `Data.friends` without a new request.
        if (!Data.followInviteFetched) {
            SharedPreferences pref = getActivity().getSharedPreferences("MyPref", 0);
            // A missing key counts as "email", so a user with no stored login type is asked to log
            // in with Facebook first.
            final String loginVia = pref.getString("login_via", "email");
            Log.e("login_via", loginVia + "..");
            if ("email".equalsIgnoreCase(loginVia)) {
                facebookLoginApprovePopup("Facebook Login", "Friends requires Facebook login. Continue?");
            } else if ("corrupt".equalsIgnoreCase(loginVia)) {
                facebookLogin(0, "");
            } else {
                // Any other stored value goes straight to the fetch; `friendsFollowData` itself
                // sends nothing unless the value is "facebook".
                friendsFollowData(true);
            }
            noFriends.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a two-button, non-cancellable prompt; OK closes it and starts `facebookLogin(0, "")`,
     * Cancel only closes it. Any exception while building the dialog is printed and no dialog
     * appears.
     */
    void facebookLoginApprovePopup(String title, String message) {
        try {
            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
            dialog.setContentView(R.layout.custom_message_dialog);
            FrameLayout frameLayout = (FrameLayout) dialog.findViewById(R.id.rv);
            // Scales the dialog layout from a 720 by 1184 design size to the screen.
            new ASSL(getActivity(), frameLayout, 1184, 720, true);
            dialog.getWindow().getAttributes().dimAmount = 0.6f;
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            TextView textHead = (TextView) dialog.findViewById(R.id.textHead);
            textHead.setTypeface(Data.mediumFont(getActivity()));
            TextView textMessage = (TextView) dialog.findViewById(R.id.textMessage);
            textMessage.setTypeface(Data.lightFont(getActivity()));
            textMessage.setMovementMethod(new ScrollingMovementMethod());
            // The message scrolls inside the dialog when it is taller than 800 design pixels,
            // scaled to the screen height.
            textMessage.setMaxHeight((int) (800 * ASSL.Yscale()));
            textHead.setText(title);
            textMessage.setText(message);


            Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
            btnOk.setTypeface(Data.mediumFont(getActivity()));
            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
            btnCancel.setTypeface(Data.mediumFont(getActivity()));

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    facebookLogin(0, "");
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * flag chooses what happens after a successful login: 0 reloads the friend list from offset 0,
     * 1 sends an app request to userId. Other values only store the profile. With no network, only
     * the no-network popup is shown.
     */
    public void facebookLogin(final int flag, final String userId) {
        if (!AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
        } else {
            // A new session replaces the one kept in `LoginActivity` and becomes the active
            // session, which `inviteFbFriend` and `facebookInviteClick` use later.
            LoginActivity.session = new Session(getActivity());
            Session.setActiveSession(LoginActivity.session);
            Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
            Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
            // "user_friends" is the permission the friend list depends on; "email" lets the
            // profile request below return an address.
            List<String> permission = Arrays.asList("email", "user_friends", "user_photos");
            openRequest.setPermissions(permission);
            try {
                // If the Facebook app comes with the system image, single sign-on is turned off
                // and the web login is used; if it is installed as a normal app, SSO is tried with
                // a fallback. If it is not installed at all, the exception is caught and the
                // request keeps its default login behavior.
                PackageInfo info = getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                if (LoginActivity.isSystemPackage(info)) {
                    openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
                } else {
                    openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            openRequest.setCallback(new Session.StatusCallback() {

                @SuppressWarnings("deprecation")
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // This callback runs on each state change; only an opened session goes on to
                    // load the profile, and other states do nothing.
                    if (session.isOpened()) {
                        Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {
                            @Override
                            public void call(Session session, SessionState state, Exception exception) {
                                Log.v("session.isOpened()", session.isOpened() + "");
                                Log.v("app id", session.getApplicationId() + "");

                                if (session.isOpened()) {
                                    Log.e("heyyy", "Logged in...");
                                    // The token is kept in `Data` here and also saved to
                                    // preferences below, where `friendsFollowData` reads it.
                                    Data.fbAccessToken = session.getAccessToken();
                                    Data.showLoadingDialog(getActivity(), "Loading...");
                                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                                        @Override
                                        public void onCompleted(GraphUser user, Response response) {
                                            Data.dismissLoadingDialog();
                                            // A null user means the profile request failed; an
                                            // error popup is shown and nothing is saved.
                                            if (user != null) {

                                                Data.fbId = user.getId();
                                                Data.fbName = user.getName();
                                                Data.fbUserName = user.getUsername();
                                                try {
                                                    Data.userEmail = (String) user.asMap().get("email");
                                                    // With no email in the profile, or an empty one, the
                                                    // address becomes the username followed by
                                                    // "@facebook.com"; the catch below uses the same
                                                    // rule if reading the map throws.
                                                    if(Data.userEmail == null || "".equalsIgnoreCase(Data.userEmail)){
                                                        Data.userEmail = user.getUsername() + "@facebook.com";
                                                    }
                                                } catch (Exception e) {
                                                    Data.userEmail = user.getUsername() + "@facebook.com";
                                                    e.printStackTrace();
                                                }

                                                Log.e("Data.fbId", "=" + Data.fbId);
                                                Log.e("Data.fbName", "=" + Data.fbName);
                                                Log.e("Data.fbUserName", "=" + Data.fbUserName);
                                                Log.e("Data.userEmail", "=" + Data.userEmail);

                                                // These writes must be committed before
                                                // `friendsFollowData` runs: it reads "login_via",
                                                // "facebook_id" and "facebook_access_token" back
                                                // from this file and does nothing unless the login
                                                // type is "facebook".
                                                SharedPreferences pref = getActivity().getSharedPreferences("MyPref", 0);
                                                SharedPreferences.Editor editor = pref.edit();
                                                editor.putString("login_via", "facebook");
                                                editor.putString("facebook_id", Data.fbId);
                                                editor.putString("facebook_access_token", Data.fbAccessToken);
                                                editor.putString("facebook_name", Data.fbName);
                                                editor.commit();

                                                // The network is checked again, since the login and
                                                // profile request may take a while.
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
                                                ApiCalls.dialogPopup(getActivity(), "Error in fetching information from Facebook.");
                                            }
                                        }
                                    });
                                } else if (session.isClosed()) {
                                    Data.dismissLoadingDialog();
                                }
                            }
                        });
                    } 
                    else {
                        if (session.isClosed()) {
                        }
                    }
                }

            });
            LoginActivity.session.openForRead(openRequest);
        }
    }


    /**
     * Asks the server for one page of friends. refresh true clears `Data.friends` first, so the
     * offset sent is 0; false keeps the list and sends its size as the offset of the next page.
     * The call is skipped unless the stored login type is "facebook", and with no network only the
     * popup is shown.
     */
    public void friendsFollowData(final boolean refresh) {
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {

            // Empty strings are the defaults when keys are missing; they are sent to the server as
            // they are.
            SharedPreferences pref = getActivity().getSharedPreferences("MyPref", 0);
            String acctoken = pref.getString("app_access_token", "");
            String userEmail = pref.getString("user_email", "");
            Log.e("user_email", userEmail + "..");
            String loginVia = pref.getString("login_via", "email");
            Log.e("login_via", loginVia + "..");

            if (loginVia.equalsIgnoreCase("facebook")) {

                // Any loading dialog already open is closed first, so a second one is not stacked
                // on top of it.
                if (refresh) {
                    if (Data.isDialogShowing()) {
                        Data.dismissLoadingDialog();
                    }
                    try {
                        Data.showLoadingDialog(getActivity(), "Loading...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Clearing before the request makes the offset below 0 and removes the old
                    // rows from view while the new page loads.
                    Data.friends.clear();
                    friendFollowAdapter.notifyDataSetChanged();
                } else {
                    try {
                        Data.showLoadingDialog(getActivity(), "Loading...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String facebookId = pref.getString("facebook_id", "");
                Log.e("facebook_id", facebookId + "..");
                String facebookAccessToken = pref.getString("facebook_access_token", "");
                String facebookName = pref.getString("facebook_name", "");
                Log.e("facebook_name", facebookName + "..");

                // Read only when the cache is empty; after a successful read the same list is sent
                // with every later page.
                if (emailsAL == null) {
                    emailsAL = HomeActivity.getNameEmailDetails(getActivity());
                }
                String emails = "";

                // Turn "[a, b, c]" into "a,b,c"
                if(emailsAL.size() > 0){
                    emails = "" + emailsAL;
                    emails = emails.substring(1, emails.length() - 1).replace(", ", ",");
                }


                // The last argument is the offset: the number of rows already held, as a string.
                RestClient.getApiService(getActivity()).FollowerList(acctoken, facebookId, facebookAccessToken, emails, Data.friends.size() + "", new Callback<String>() {
                    JSONObject jObj;
                    @Override
                    public void success(String s, retrofit.client.Response response) {
                        Log.e("Server response", "response = " + response);
                        try {
                            jObj = new JSONObject(s);

                            // A reply counts as an error whenever it has a non-null "error" key;
                            // "flag" then picks the message shown.
                            if (!jObj.isNull("error")) {
                                int flag = jObj.getInt("flag");
                                if (flag == 400) {
                                    ApiCalls.dialogPopup(getActivity(), "Oops! Something went wrong. Please try again later.");
                                } else if (flag == 401) {
                                    // 401 logs the user out through `HomeActivity`; 403 shows the
                                    // server's own error text.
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
                                // Parsing and appending happen in the task; this callback only
                                // starts it.
                                new LoadFriends(jObj).execute();
                            }

                        } catch (Exception exception) {
                            exception.printStackTrace();
                            Log.e("e", "=" + exception);
                            ApiCalls.dialogPopup(getActivity(), "Network Error. Please try again later.");
                        }
                        // The dialog is closed as soon as the reply is handled, which can be
                        // before `LoadFriends` has added the rows.
                        Data.dismissLoadingDialog();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        load.setVisibility(View.GONE);
                        Data.dismissLoadingDialog();
                        ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
                        // On failure the list keeps its current rows, cleared ones included, and
                        // the empty message is updated from them.
                        refresh();
                    }
                });


            }

        } else {
            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
        }
    }

    /**
     * flag is the row's current follow status; the server is asked for the opposite. index is the
     * row's place in `Data.friends` at tap time, and the reply updates that place.
     */
    public void followUnfollowAsync(final String userId, int flag, final int index) {
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
            // The same close-then-open step as in `friendsFollowData`, so only one loading dialog
            // is shown.
            if (Data.isDialogShowing()) {
                Data.dismissLoadingDialog();
            }
            Data.showLoadingDialog(getActivity(), "Loading...");
            SharedPreferences pref = getActivity().getSharedPreferences("MyPref", 0);
            String acctoken = pref.getString("app_access_token", "");

            // Request the opposite of the current follow status
            if (flag == 0) {
                flag = 1;
            } else if (flag == 1) {
                flag = 0;
            }

            Log.e("user_id -=-=", ", " + userId);
            Log.e("flag -=-=", ", " + flag);

            // A status other than 0 or 1 is sent unchanged.
            RestClient.getApiService(getActivity()).FollowUnFollow(acctoken, userId, flag + "", new Callback<String>() {
                JSONObject jObj;

                @Override
                public void success(String s, retrofit.client.Response response) {
                    try {
                        jObj = new JSONObject(s);
                        // Error replies use the same flag-to-message mapping as the friend list
                        // call.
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
                            // The new status comes from the server's "Info" text: "followed" in
                            // any letter case sets 1, any other text sets 0, and the button image
                            // changes on the next redraw.
                            String info = jObj.getString("Info");
                            if ("followed".equalsIgnoreCase(info)) {
                                ((FriendFollow) Data.friends.get(index)).status = 1;
                            } else {
                                ((FriendFollow) Data.friends.get(index)).status = 0;
                            }
                            friendFollowAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ApiCalls.dialogPopup(getActivity(), "Network error. Please try again later.");
                    }
                    // Also reached after a `JSONException`, so the dialog is always closed once a
                    // reply arrives.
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
     * An existing open session is reused for the invite; otherwise a login runs first with flag 1,
     * and its success path calls `inviteFbFriend` with the same id.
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
     * Opens Facebook's "apprequests" web dialog to the given user with the active session. The
     * result is reported back: a cancel or any other Facebook error shows a toast, and success
     * shows a popup.
     */
    public void inviteFbFriend(String userId) {
        Bundle parameters = new Bundle();
        parameters.putString("message", "Bistro offers App request");
        parameters.putString("to", userId + "");
        parameters.putString("message", "Download app now to get started. Available on Google Play Store and App Store");
        parameters.putString("data", "Get amazing offers and discounts at your favorite restaurants");

        // Uses `Session.getActiveSession()`, the one set by `facebookLogin` or kept from an
        // earlier login.
        WebDialog.Builder builder = new WebDialog.Builder(getActivity(), Session.getActiveSession(), "apprequests", parameters);
        builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

            @Override
            public void onComplete(Bundle values, FacebookException error) {
                Log.e("values", "=" + values);
                Log.e("error", "=" + error);
                // `FacebookOperationCanceledException` means the user closed the dialog; any other
                // error is reported as a network error.
                if (error != null) {
                    if (error instanceof FacebookOperationCanceledException) {
                        Toast.makeText(getActivity(), "Request cancelled", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A result with no "request" id is treated as cancelled, even without an
                    // error.
                    final String requestId = values.getString("request");
                    if (requestId != null) {
                        ApiCalls.dialogPopup(getActivity(), "App Request sent.");
                    } else {
                        Toast.makeText(getActivity(), "Request cancelled", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        builder.build().show();
    }


    /**
     * Each row keeps its views and its current position here; the follow button stores the same
     * holder as its tag, so a click can find the position of the row it belongs to.
     */
    class ViewHolderFriendFollow {
        ImageView follow;
        RelativeLayout relative;
        TextView userName;
        ImageView userImage;
        /**
         * Set again every time the row is bound, because recycled rows move to new positions.
         */
        int idPos;
    }

    /**
     * Rows are either `FriendFollow` (registered users with a follow or unfollow button) or
     * `FriendInvite` (a Facebook or email invite button); the kind comes from the object's type at
     * each position.
     */
    public class FriendFollowAdapter extends BaseAdapter {
        /**
         * Shared by all rows and overwritten on each `getView` call, which is why the click
         * handler reads the holder back from the clicked view's tag.
         */
        ViewHolderFriendFollow holder;
        LayoutInflater inflater = null;

        public FriendFollowAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return Data.friends.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {

            // Standard view recycling: views are looked up only when a row is first inflated;
            // reused rows get their holder back from the tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.friends_follow_list_item, null);
                holder = new ViewHolderFriendFollow();

                holder.relative = (RelativeLayout) convertView.findViewById(R.id.relative);
                holder.userImage = (ImageView) convertView.findViewById(R.id.userImage);
                holder.userName = (TextView) convertView.findViewById(R.id.userName);
                holder.userName.setTypeface(Data.mediumFont(getActivity()));
                holder.follow = (ImageView) convertView.findViewById(R.id.follow);
                // Tagging the button with the holder lets the click listener map the tapped view
                // to its row position.
                holder.follow.setTag(holder);

                convertView.setTag(holder);

                holder.relative.setLayoutParams(new AbsListView.LayoutParams(720, ViewGroup.LayoutParams.WRAP_CONTENT));
                ASSL.DoMagic(holder.relative);

            } else {
                holder = (ViewHolderFriendFollow) convertView.getTag();
            }

            // Must be set before the click listener reads it; otherwise a recycled row would act
            // on the friend it showed before.
            holder.idPos = position;

            if (Data.friends.get(position) instanceof FriendFollow) {
                final FriendFollow friendFollow = (FriendFollow) Data.friends.get(position);
                holder.userName.setText(friendFollow.customerName);

                // Facebook graph image URLs are rewritten from http to https, and the model field
                // is updated so later redraws reuse the result.
                friendFollow.customerImage = friendFollow.customerImage.replace("http://graph.facebook", "https://graph.facebook");

                try {
                    // An empty URL loads nothing, so a recycled row may keep the picture from its
                    // earlier friend.
                    if(!friendFollow.customerImage.equalsIgnoreCase("")){
                        ImageLoader.getInstance().displayImage(friendFollow.customerImage, holder.userImage, UILOptions.profileRectOptions);
                    }
                } catch (Exception e) {
                    Log.e("FriendsFrag 317", e.toString());
                }

                // Status 0 (not followed) shows the follow button; any other value shows unfollow.
                if (friendFollow.status == 0) {
                    holder.follow.setImageResource(R.drawable.btn_follow_selecter);
                } else {
                    holder.follow.setImageResource(R.drawable.btn_unfollow_selecter);
                }
            } else if (Data.friends.get(position) instanceof FriendInvite) {
                FriendInvite friendInvite = (FriendInvite) Data.friends.get(position);
                holder.userName.setText(friendInvite.name);
                // Invite flag 0 is a Facebook friend whose picture comes from the graph picture
                // URL for that id at 160 by 160; other flags are email contacts and get the
                // placeholder picture.
                if (friendInvite.flag == 0) {

                    try {
                        if(!friendInvite.facebookId.equalsIgnoreCase("")){
                            ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + friendInvite.facebookId + "/picture?width=160&height=160", holder.userImage, UILOptions.profileRectOptions);
                        }
                    } catch (Exception e) {
                        Log.e("FriendsFrag 317", e.toString());
                    }

                } else {
                    holder.userImage.setImageResource(R.drawable.profile_pic_rect);
                }
                holder.follow.setImageResource(R.drawable.btn_invite_selecter);
            }


            // A new listener is attached on each bind; it reads the row from the tag when clicked,
            // not from this call's position.
            holder.follow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Ignore repeated taps until the delayed reset below runs
                    if (!HomeActivity.singleOpen) {
                        HomeActivity.singleOpen = true;
                        holder = (ViewHolderFriendFollow) view.getTag();
                        // Follow rows call the server with the current status; Facebook invite
                        // rows open the app request flow; email invite rows open an email chooser
                        // for that one address.
                        if (Data.friends.get(holder.idPos) instanceof FriendFollow) {
                            FriendFollow friendFollow = (FriendFollow) Data.friends.get(holder.idPos);
                            followUnfollowAsync(friendFollow.customerId, friendFollow.status, holder.idPos);
                            FlurryAgent.logEvent("Friends follow pressed= " + friendFollow.status);
                        } else if (Data.friends.get(holder.idPos) instanceof FriendInvite) {
                            FriendInvite friendInvite = (FriendInvite) Data.friends.get(holder.idPos);
                            if (friendInvite.flag == 0) {
                                facebookInviteClick(friendInvite.facebookId);
                                FlurryAgent.logEvent("Facebook invite pressed");
                            } else {
                                // "message/rfc822" narrows the chooser to apps that handle email.
                                final Intent i = new Intent(android.content.Intent.ACTION_SEND);
                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{friendInvite.email});
                                i.putExtra(Intent.EXTRA_SUBJECT, "Did you check out the deals on Bistro Offers?");
                                i.putExtra(Intent.EXTRA_TEXT, "Have you seen the great deals on Bistro Offers? If not, you should do it right away.\n http://www.dealsapp.example/download.php");
                                i.setType("message/rfc822");
                                startActivity(Intent.createChooser(i, "Choose an Email client:"));
                                FlurryAgent.logEvent("Email invite pressed");
                            }
                        }
                        // Clears the flag 300 ms after a handled tap, so taps within that window
                        // do nothing.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HomeActivity.singleOpen = false;
                            }
                        }, 300);
                    }
                }
            });

            return convertView;
        }
    }


    /**
     * Turns one page of the server reply into `Friend` objects on a background thread and, on the
     * UI thread, appends them to `Data.friends` and marks the friend list as fetched. It returns
     * "error" if parsing fails and "" otherwise.
     */
    class LoadFriends extends AsyncTask<String, Integer, String> {
        JSONObject jObj;
        // The page is parsed here in the background and joins the shown list on the UI thread.
        ArrayList<Friend> page = new ArrayList<>();

        public LoadFriends(JSONObject jObj) {
            this.jObj = jObj;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Stays "" unless parsing throws; `onPostExecute` uses it to choose between appending
            // and showing an error.
            String resp = "";
            JSONArray friendsArray = null;
            try {
                // A missing or invalid "users" array is ignored, leaving the page empty; such a
                // reply still sets the total and marks the list as fetched.
                friendsArray = jObj.getJSONArray("users");
            } catch (Exception e) {
            }
            try {

                // The total is read on the background thread; a missing "total_length" throws, so
                // the whole page is dropped and the error popup shown.
                totalFriendsCount = jObj.getInt("total_length");

                if (friendsArray != null && friendsArray.length() > 0) {
                    for (int i = 0; i < friendsArray.length(); i++) {
                        JSONObject jFriend = friendsArray.getJSONObject(i);
                        FriendFollow friendFollow = null;
                        FriendInvite friendInvite = null;
                        // 1: registered user that can be followed, 0: unregistered user to invite
                        int regUnreg = jFriend.getInt("chk_reg_unreg_user");
                        // Entries with any other "chk_reg_unreg_user" value create neither object
                        // and are left out of the page.
                        if (regUnreg == 1) {
                            String customerId = jFriend.getString("customer_id");
                            String customerName = jFriend.getString("customer_name");
                            String customerImage = jFriend.getString("customer_image");
                            int status = jFriend.getInt("status");
                            friendFollow = new FriendFollow(customerId, customerName, customerImage, status);
                        } else if (regUnreg == 0) {
                            int flag = jFriend.getInt("flag");
                            if (flag == 0) {
                                String facebookId = jFriend.getString("fb_id");
                                String name = jFriend.getString("fb_name");
                                friendInvite = new FriendInvite(flag, name, facebookId);
                            } else {
                                String email = jFriend.getString("email");
                                friendInvite = new FriendInvite(flag, email);
                            }
                        }

                        // A failure partway through drops the whole page, since `page` is only
                        // merged when the result is not "error".
                        if (friendFollow != null) {
                            page.add(friendFollow);
                        } else if (friendInvite != null) {
                            page.add(friendInvite);
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                resp = "error";

            }
            return resp;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // An error leaves `Data.friends` and `followInviteFetched` unchanged, so
            // `onViewCreated` tries again the next time the view is created.
            if (result.equalsIgnoreCase("error")) {
                ApiCalls.dialogPopup(getActivity(), "Network Error. Please try again later..");
            } else {
                // Appending on the UI thread keeps changes to the shared list on the same thread
                // as the adapter that reads it.
                Data.friends.addAll(page);
                refresh();
                // Set only after a successful parse, so the first-load logic in `onViewCreated`
                // stops running.
                Data.followInviteFetched = true;
            }
        }
    }

}
