/*
 * Shows the user's saved pocket offers in a pull-to-refresh list and lets each row open terms,
 * remove the offer, share it, or start a redeem. The adapter reads the shared list
 * Data.profileData.pocketOffersAL directly. So profileDataAsync, which rebuilds Data.profileData
 * from the ViewProfile response, and deleteOfferFromPocketAsync, which removes one entry by index,
 * both end by rebinding the list. A redeem tap checks expiry, brand points, weekday and time
 * window on the device. CheckUserDistanceAsync then reads the shared Data.gps fetcher on a
 * background thread and, within range, hands the offer to HomeActivity.verifyRedeemAPI. Most row
 * taps share the static HomeActivity.singleOpen flag as a 300 ms guard against repeated taps.
 */
package product.clicklabs.bistrocustomerapp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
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
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.model.Offer;
import product.clicklabs.bistrocustomerapp.model.PocketOffer;
import product.clicklabs.bistrocustomerapp.model.ProfileData;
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

/**
 * Keeps only view references and the adapter; the offer data itself lives in Data.profileData,
 * which must be non-null before the view is resumed because refresh and getCount dereference it
 * without a check.
 */
public class OfferPocketFragment extends Fragment {

    /**
     * Empty-list label; it sits inside the list header rather than in a row, so it can be shown
     * while the adapter reports zero rows.
     */
    TextView noPocketOffers;
    public PullToRefreshListView offerPocketList;

    OfferPocketAdapter offerPocketAdapter;

    LinearLayout frame;

    /**
     * Builds and shows a full-screen dialog with an offer's brand, description, expiry, valid days
     * and hours, and HTML terms. It is static and takes the Activity as a parameter, so it needs
     * no fragment instance; the row terms tap calls it with the expiry already converted to local
     * time by DateOperations.
     */
    public static void offerTermsAndConditions(final Activity activity, String terms, String brandname, String ExpiryDate, String DaysTime, String StartTime, String EndTime, String offerDesc) {
        FlurryAgent.logEvent("Offer Terms and conditions");
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        dialog.setContentView(R.layout.offer_terms_conditions);
        FrameLayout rv = (FrameLayout)dialog.findViewById(R.id.rv);
        new ASSL(activity, rv, 1184, 720, true);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0.6f;
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Back presses and outside touches are ignored, so the OK button's listener is how the
        // user closes this dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView brandName = (TextView) dialog.findViewById(R.id.offer_name);
        TextView terms_and_conditions = (TextView) dialog.findViewById(R.id.terms_conditions_text);
        TextView Expiry = (TextView) dialog.findViewById(R.id.Expiry);
        TextView timeDays = (TextView) dialog.findViewById(R.id.days_time);
        TextView offerDescription = (TextView) dialog.findViewById(R.id.offer_desc);
        Expiry.setTypeface(Data.lightFont(activity));
        timeDays.setTypeface(Data.lightFont(activity));
        terms_and_conditions.setTypeface(Data.mediumFont(activity));
        offerDescription.setTypeface(Data.mediumFont(activity));

        brandName.setText(brandname);
        WebView text_fetch_terms_conditions = (WebView) dialog.findViewById(R.id.text_fetch_terms_conditions);
        Expiry.setText("Expires On :" + ExpiryDate);
        // Strings are joined as given: start "10:00", end "14:30" and days "Mon, Tue" give "Valid
        // From 10:00 to 14:30 on Mon, Tue". No time formatting is applied here, unlike the redeem
        // message, which runs times through DateOperations.timeAMPM.
        timeDays.setText("Valid From " + StartTime + " to " + EndTime + " on " + DaysTime);
        offerDescription.setText(offerDesc);
        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        btnOk.setTypeface(Data.mediumFont(activity));
        brandName.setTypeface(Data.mediumFont(activity));
        // The terms string is rendered as HTML in the WebView with an empty base URL, so markup
        // from the server is shown formatted rather than as plain text.
        text_fetch_terms_conditions.loadDataWithBaseURL("", terms, "text/html", "UTF-8", "");

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list with a header row and wires pull-to-refresh; no data is fetched here,
        // since onResume runs refresh on the cached profile data.
        View rootView = inflater.inflate(R.layout.offer_pocket_fragment, container, false);

        frame = (LinearLayout) rootView.findViewById(R.id.frame);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ASSL.DoMagic(frame);

        offerPocketList = (PullToRefreshListView) rootView.findViewById(R.id.offerPocketList);
        final ListView lv = offerPocketList.getRefreshableView();
        // Inflated with a null parent, so the header gets no layout params from XML. The lines
        // after assign AbsListView.LayoutParams, the type a ListView expects for its children,
        // before ASSL.DoMagic is run on it.
        LinearLayout viewOP = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.offer_pocket_list_header, null);
        lv.addHeaderView(viewOP);
        viewOP.setLayoutParams(new AbsListView.LayoutParams(720, LinearLayout.LayoutParams.WRAP_CONTENT));
        ASSL.DoMagic(viewOP);

        noPocketOffers = (TextView) viewOP.findViewById(R.id.noPocketOffers);
        noPocketOffers.setTypeface(Data.mediumFont(getActivity()));

        offerPocketAdapter = new OfferPocketAdapter();
        // The adapter goes on the PullToRefreshListView, so the header added above stays first in
        // the inner ListView while getView positions still index pocketOffersAL from 0.
        offerPocketList.setAdapter(offerPocketAdapter);

        // Set a listener to be invoked when the list should be refreshed.
        offerPocketList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                profileDataAsync(true);
                // Called right after profileDataAsync starts its asynchronous request, so the pull
                // indicator closes at once. The loading dialog, shown because true is passed, is
                // what stays up until the response arrives.
                offerPocketList.onRefreshComplete();
            }
        });

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Hides the empty label until refresh decides again on resume, and destroys the shared
        // Data.gps fetcher while the fragment is paused.
        noPocketOffers.setVisibility(View.GONE);
        if(Data.gps!=null){Data.gps.destroy();}
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // A new fetcher is made only when Data.gps is null; the cast requires the hosting activity
        // to implement LocationUpdate, or a ClassCastException is thrown.
        if(Data.gps==null){Data.gps = new LocationFetcher((LocationUpdate)getActivity(), 1000, 1);}
        super.onResume();
        // Rebinds from the cached Data.profileData without a network call; within this class,
        // fresh data is requested on pull-to-refresh.
        refresh();
    }

    /**
     * Sets the empty label from the list size, then clears showAnim and showMenu on every offer so
     * each row comes back with its action menu closed before notifyDataSetChanged rebinds.
     */
    void refresh(){
        if(Data.profileData.pocketOffersAL.size()==0){
            noPocketOffers.setVisibility(View.VISIBLE);
        }
        else{
            noPocketOffers.setVisibility(View.GONE);
        }
        for(int i=0; i<Data.profileData.pocketOffersAL.size(); i++){
            Data.profileData.pocketOffersAL.get(i).showAnim = false;
            Data.profileData.pocketOffersAL.get(i).showMenu = false;
        }
        offerPocketAdapter.notifyDataSetChanged();
    }

    /**
     * async call to fetch the profile data
     */
    public void profileDataAsync(boolean showLoader) {
        // Offline, only the no-network popup is shown and the cached list is left as it is.
        // Online, any loading dialog already up is dismissed first so at most one is showing, and
        // the loader appears only when showLoader is true.
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {

            if (Data.isDialogShowing())
                Data.dismissLoadingDialog();

            if (showLoader)
                Data.showLoadingDialog(getActivity(), "Loading...");

            // The access token comes from the private "MyPref" preferences. When none is saved, an
            // empty string is sent and the server's reply decides the outcome; for example, a 401
            // flag logs the user out.
            SharedPreferences pref = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            String acctoken = pref.getString("app_access_token", "");

            RestClient.getApiService(getActivity()).ViewProfile(acctoken, new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    Log.e("Server response", "response = " + response);
                    try {
                        JSONObject jObj = new JSONObject(s);
                        // A non-null "error" key marks a failed request, and the numeric flag
                        // picks the message. Flags 400 and 402 use fixed texts, 401 logs the user
                        // out, 403 shows the server's own error text, and any other flag gets a
                        // generic one. Data.profileData is left unchanged in each of these cases.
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

                            // A missing or non-array "offer_pocket" is caught and treated as no
                            // offers, so the pocket becomes empty rather than the response being
                            // rejected.
                            JSONArray offerPocket;
                            try {offerPocket = jObj.getJSONArray("offer_pocket");
                                Log.e("offerPocket length",offerPocket.length()+"..");
                            } catch(Exception e){offerPocket = null;}
                            ArrayList<PocketOffer> pocketOffersAL = new ArrayList<PocketOffer>();
                            if(offerPocket != null && offerPocket.length() > 0){
                                for(int i=0 ; i<offerPocket.length();i++){
                                    JSONObject offer = offerPocket.getJSONObject(i);

                                    // Each remaining field is read with a throwing getter. One
                                    // offer missing a key, or with a non-numeric min_points,
                                    // brand_points, latitude or longitude, throws JSONException
                                    // into the outer catch; the whole response is then dropped and
                                    // the old list kept.
                                    String offerId = offer.getString("offer_id");
                                    String brandId = offer.getString("brand_id");
                                    String locationId = offer.getString("location_id");
                                    String brandName = offer.getString("brand_name");
                                    String brandImage = offer.getString("brand_image");
                                    String offerTitle = offer.getString("offer_title");
                                    String expireDate = offer.getString("expire_date");
                                    String terms = offer.getString("terms");
                                    String postedOn = offer.getString("posted_date");
                                    int minPoints = offer.getInt("min_points");
                                    String offerDesc = offer.getString("offer_desc");
                                    String startTime = offer.getString("offer_time1");
                                    String endTime = offer.getString("offer_time2");
                                    double latitude = offer.getDouble("latitude");
                                    double longitude = offer.getDouble("longitude");
                                    int brandPoints = offer.getInt("brand_points");
                                    JSONArray validDays;
                                    try {
                                        // Unlike the other fields, a missing valid_days is
                                        // tolerated and yields an empty day list; such an offer
                                        // later fails the weekday check at redeem time.
                                        validDays = offer.getJSONArray("valid_days");
                                    }catch (Exception e){
                                        validDays = null;
                                    }

                                    ArrayList<Integer> daysAL = new ArrayList<Integer>();
                                    if(validDays != null && validDays.length() > 0){
                                        for(int k=0 ; k<validDays.length(); k++){
                                            JSONObject jo = validDays.getJSONObject(k);
                                            // Only each entry's day_id is kept; the redeem check
                                            // compares these values directly with
                                            // Calendar.DAY_OF_WEEK, which runs from 1 for Sunday
                                            // to 7 for Saturday.
                                            daysAL.add(jo.getInt("day_id"));
                                        }
                                    }
                                    pocketOffersAL.add(new PocketOffer(offerId, brandId, locationId, brandName, brandImage, offerTitle, expireDate, startTime, endTime, latitude, longitude, daysAL, postedOn, minPoints, offerDesc, brandPoints, terms));
                                }
                            }

                            String userName = jObj.getString("user_name");
                            String userImage = jObj.getString("user_image");
                            String userPoints = jObj.getString("user_points");

                            // Replaces Data.profileData as a whole instead of editing the old
                            // list. The adapter reads the list through Data.profileData on every
                            // call, so it sees the new offers after refresh.
                            Data.profileData = new ProfileData(userPoints, pocketOffersAL);
                            Data.customerImage = userImage;
                            Data.customerName = userName;

                            refresh();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any parse or runtime failure in the handler ends here with a
                        // network-error popup; the loading dialog is still dismissed below because
                        // that call sits outside the try.
                        ApiCalls.dialogPopup(getActivity(), "Network error. Please try again later.");
                    }
                    Data.dismissLoadingDialog();
                }

                @Override
                public void failure(RetrofitError error) {
                    // Retrofit failures, such as a timeout or an HTTP error status, dismiss the
                    // loader and show the shared Data.errorMessage.
                    Data.dismissLoadingDialog();
                    ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
                }
            });
        } else {
            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
        }

    }



    /**
     * Shows a two-button message dialog used for redeem outcomes. whichCase only matters to the OK
     * button: "locationerror", compared without case, opens the system location settings, and
     * every other value just closes the dialog. Any exception while building the dialog is caught
     * and printed.
     */
    void outOfRangePopup(String title, String message, final String whichCase){
        try {

            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
            dialog.setContentView(R.layout.custom_message_dialog);
            FrameLayout rv = (FrameLayout)dialog.findViewById(R.id.rv);
            new ASSL(getActivity(), rv, 1184, 720, true);
            dialog.getWindow().getAttributes().dimAmount = 0.6f;
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            TextView textHead = (TextView) dialog.findViewById(R.id.textHead); textHead.setTypeface(Data.mediumFont(getActivity()));
            TextView textMessage = (TextView) dialog.findViewById(R.id.textMessage); textMessage.setTypeface(Data.lightFont(getActivity()));
            textMessage.setMovementMethod(new ScrollingMovementMethod());
            // Long messages scroll inside the text view instead of growing the dialog, with the
            // height capped at 800 scaled by ASSL.Yscale.
            textMessage.setMaxHeight((int) (800 * ASSL.Yscale()));
            textHead.setText(title);
            textMessage.setText(message);

            Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
            btnOk.setTypeface(Data.mediumFont(getActivity()));

            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
            btnCancel.setTypeface(Data.mediumFont(getActivity()));
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });


            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closed first so the dialog is gone whether or not the settings screen can be
                    // started; a failure to start it is caught and only printed.
                    dialog.dismiss();
                    try {
                        if("locationerror".equalsIgnoreCase(whichCase)){
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });

            dialog.show();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /*
        check distanceinmeters between two LatLng values
     */
    double distanceinmeter(LatLng latlngA, LatLng latlngB) {
        // Builds two Location objects and uses Location.distanceTo, which returns the distance in
        // metres as a float measured on the WGS84 ellipsoid. If anything throws, 0 is returned.
        double meter = 0;
        try {
            Location locationA = new Location("locationA");
            locationA.setLatitude(latlngA.latitude);
            locationA.setLongitude(latlngA.longitude);
            Location locationB = new Location("locationA");
            locationB.setLatitude(latlngB.latitude);
            locationB.setLongitude(latlngB.longitude);
            meter = locationA.distanceTo(locationB);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return meter;
    }


    /**
     * Removes one offer from the pocket on the server and, on success, from the local list at
     * index, the adapter position captured when the row was bound. Connectivity, loader and token
     * handling follow profileDataAsync, except that the "Deleting..." loader is shown on every
     * online call.
     */
    public void deleteOfferFromPocketAsync(String locationId, String offerId, final int index) {
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {

            if (Data.isDialogShowing())
                Data.dismissLoadingDialog();

            Data.showLoadingDialog(getActivity(), "Deleting...");

            SharedPreferences pref = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            String acctoken = pref.getString("app_access_token", "");

            Log.e("offer_id -=-=", ", " + offerId);
            Log.e("locationId -=-=", ", " + locationId);

            RestClient.getApiService(getActivity()).DeleteOffer(acctoken, "" + offerId, "" + locationId, new Callback<String>() {
                @Override
                public void success(String s, Response response) {

                    Log.e("request succesfull", "response = " + s);
                    JSONObject jObj;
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
                            // Success is recognised only by the "log" text "Offer deleted",
                            // compared without case; any other text is shown as a network error
                            // and the list is left unchanged. A missing "log" key throws into the
                            // JSONException handler below.
                            String logStr = jObj.getString("log");
                            if ("Offer deleted".equalsIgnoreCase(logStr)) {
                                ApiCalls.dialogPopup(getActivity(), "Offer removed from pocket");


                                try {
                                    // Removal runs after the confirmation popup is shown. An index
                                    // past the end of the list, for example after a refresh
                                    // shortened it since the row was bound, throws and is caught
                                    // here, leaving the list as it is.
                                    Data.profileData.pocketOffersAL.remove(index);

                                    offerPocketAdapter.notifyDataSetChanged();

                                    // Only shows the empty label and never hides it, since a
                                    // removal can only shrink the list.
                                    if(Data.profileData.pocketOffersAL.size()==0){
                                        noPocketOffers.setVisibility(View.VISIBLE);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ApiCalls.dialogPopup(getActivity(), "Network error. Please try again later.");
                            }
                        }
                    } catch (JSONException e) {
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
     * Binds each pocket offer to a row and wires that row's five tap targets. It holds no list of
     * its own: every call reads Data.profileData.pocketOffersAL, so that list must not be changed
     * without a following notifyDataSetChanged.
     */
    public class OfferPocketAdapter extends BaseAdapter {
        /**
         * One holder field is shared by all rows and reassigned on each bind and in several click
         * handlers, which is why those handlers fetch the row's own holder from the clicked view's
         * tag before using it.
         */
        ViewHolderOfferPocket holder;
        LayoutInflater inflater = null;

        public OfferPocketAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return Data.profileData.pocketOffersAL.size();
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

            // Every bind creates the shared fetcher when Data.gps is null, with the same arguments
            // used in onResume.
            if(Data.gps == null){Data.gps = new LocationFetcher((LocationUpdate)getActivity(), 1000, 1);}

            // Views are inflated and their holder built only when the list has no recycled view to
            // offer; a recycled view brings back its holder through its tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.offer_pocket_list_item, null);
                holder = new ViewHolderOfferPocket();

                holder.relative = (RelativeLayout) convertView.findViewById(R.id.relative);
                holder.offerImage = (ImageView) convertView.findViewById(R.id.offerImage);
                holder.terms = (RelativeLayout) convertView.findViewById(R.id.termsandconditions);
                holder.brandName = (TextView) convertView.findViewById(R.id.brandName);
                holder.offerTitle = (TextView) convertView.findViewById(R.id.offerTitle);
                holder.offerPocket = (RelativeLayout) convertView.findViewById(R.id.addTooPocket);
                holder.brandName.setTypeface(Data.mediumFont(getActivity()));
                holder.offerTitle.setTypeface(Data.lightFont(getActivity()));
                holder.mainLay = (RelativeLayout) convertView.findViewById(R.id.mainLay);
                holder.listMenuRl = (RelativeLayout) convertView.findViewById(R.id.rllistMenuRl);
                holder.redeem = (RelativeLayout) convertView.findViewById(R.id.redeem);
                holder.shareToFacebook = (RelativeLayout) convertView.findViewById(R.id.shareToFacebook);

                // Each tap target carries the row's holder as its tag, so a click handler can read
                // holder.idPos to learn which offer its recycled row shows now.
                holder.mainLay.setTag(holder);
                holder.redeem.setTag(holder);
                holder.shareToFacebook.setTag(holder);
                holder.terms.setTag(holder);
                holder.offerPocket.setTag(holder);

                holder.relative.setLayoutParams(new AbsListView.LayoutParams
                        (720, AbsListView.LayoutParams.WRAP_CONTENT));
                ASSL.DoMagic(holder.relative);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolderOfferPocket) convertView.getTag();
            }

            // Rewritten on every bind, so after recycling, idPos names the offer currently shown
            // rather than the one the view was first made for.
            holder.idPos = position;

            final PocketOffer pocketOffer = Data.profileData.pocketOffersAL.get(position);
            holder.offerTitle.setText(pocketOffer.offerTitle);
            holder.brandName.setText(pocketOffer.brandName);

            try {
                // Rewrites the stored URL in place, so the model keeps the https form; a URL
                // without that prefix is passed on unchanged. A null brandImage throws and is
                // caught, leaving the image view as it was.
                pocketOffer.brandImage = pocketOffer.brandImage.replace("http://graph.facebook", "https://graph.facebook");
                ImageLoader.getInstance().displayImage(pocketOffer.brandImage, holder.offerImage, UILOptions.options);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Menu visibility is rebuilt from the model on each bind, so a view reused for another
            // offer shows that offer's menu state rather than the previous one's.
            if(pocketOffer.showMenu){
                holder.listMenuRl.setVisibility(View.VISIBLE);
            }
            else{
                holder.listMenuRl.setVisibility(View.GONE);
            }

            // Toggles the tapped offer's menu and closes every other one, so at most one row has
            // its menu open. For example, tapping row 2 while row 0 is open sets row 0 false and
            // row 2 true; tapping row 2 again closes it.
            holder.mainLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Set here and cleared 300 ms later by the handler below. Taps on any guarded
                    // target in that window, on this row or another, are ignored because the flag
                    // is static.
                    if(!HomeActivity.singleOpen) {
                        HomeActivity.singleOpen = true;
                        holder = (ViewHolderOfferPocket) view.getTag();

                        for(int i=0; i<Data.profileData.pocketOffersAL.size(); i++){
                            if(i==holder.idPos){
                                if(Data.profileData.pocketOffersAL.get(i).showMenu){
                                    Data.profileData.pocketOffersAL.get(i).showMenu = false;
                                }
                                else{
                                    Data.profileData.pocketOffersAL.get(i).showMenu = true;
                                }
                            }
                            else{
                                Data.profileData.pocketOffersAL.get(i).showMenu = false;
                            }
                        }
                        notifyDataSetChanged();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HomeActivity.singleOpen = false;
                            }
                        }, 300);
                    }
                }
            });


            // Reads the offer captured at bind time rather than going through holder.idPos; each
            // bind sets a new listener, so the captured offer is the row's current one.
            holder.terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!HomeActivity.singleOpen) {
                        HomeActivity.singleOpen = true;
                        holder = (ViewHolderOfferPocket) v.getTag();
                        String brandName = pocketOffer.brandName;
                        String offerDays = pocketOffer.offerDayStr;
                        String startTime = pocketOffer.startTime;
                        String endTime = pocketOffer.endTime;
                        String offerDescription = pocketOffer.offerDesc;
                        String terms = pocketOffer.terms;
                        // The UTC expiry from the server is converted to local time and then
                        // formatted before being shown as the "Expires On" line.
                        String expireOn = DateOperations.convertDate(DateOperations.utcToLocal(pocketOffer.expireDate));
                        offerTermsAndConditions(getActivity(), terms, brandName, expireOn, offerDays, startTime, endTime, offerDescription);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HomeActivity.singleOpen = false;
                            }
                        }, 300);
                    }
                }
            });


            // Unlike the other targets, delete is not guarded by singleOpen. It uses the bind-time
            // position both to read the offer and as the index to remove once the server confirms.
            holder.offerPocket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PocketOffer offerSelected = Data.profileData.pocketOffersAL.get(position);
                    deleteOfferFromPocketAsync(offerSelected.locationId, offerSelected.offerId, position);
                }
            });


            // Runs the redeem steps in this order: expiry, then the tap guard, then location
            // enabled, then the local time, day and points checks, and finally the distance check
            // on a background task. An expired offer shows its message even while singleOpen is
            // set.
            holder.redeem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder = (ViewHolderOfferPocket) view.getTag();

                    // The stored expiry is in UTC and is converted to local time before
                    // DateOperations.offerExpired compares it.
                    String offerDateToCheck = DateOperations.utcToLocal(Data.profileData.pocketOffersAL.get(holder.idPos).expireDate);
                    if(!DateOperations.offerExpired(offerDateToCheck)) {
                        if (!HomeActivity.singleOpen) {
                            HomeActivity.singleOpen = true;
                            final PocketOffer offerSelected = Data.profileData.pocketOffersAL.get(holder.idPos);

                            if(Data.gps == null){Data.gps = new LocationFetcher((LocationUpdate)getActivity(), 1000, 1);}
                            Log.e("Data.gps", "="+Data.gps);
                            if(Data.gps == null){
                                Data.showSettingsAlert(getActivity());
                            } else {
                                // When location services are off, no popup is shown from this
                                // branch; the tap only logs and resets the guard below.
                                if (Data.gps.isLocationEnabled(getActivity())) {

                                    // Updates Data.latitude and Data.longitude 200 ms later on the
                                    // main thread. The range decision does not wait for this,
                                    // since CheckUserDistanceAsync reads the fetcher again itself.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (Data.gps != null) {
                                                Data.latitude = Data.gps.getLatitude();
                                                Data.longitude = Data.gps.getLongitude();
                                            }
                                        }
                                    }, 200);

                                    boolean satisfyTime = false;
                                    boolean satisfyDay = false;
                                    try {
                                        Calendar calendar = Calendar.getInstance();
                                        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                        int minute = calendar.get(Calendar.MINUTE);
                                        Log.e("dayOfWeek", "=" + dayOfWeek);
                                        Log.e("hour", "=" + hour);
                                        Log.e("minute", "=" + minute);

                                        // Times are compared as minutes since midnight: 13:45
                                        // gives 13 * 60 + 45 = 825, and an offer time "10:30"
                                        // gives 630.
                                        int currentTimeMin = (hour * 60) + minute;
                                        Log.e("currentTimeMin", "==" + currentTimeMin);
                                        // Offer times must be colon-separated hour and minute
                                        // strings; a value without a colon or with non-digits
                                        // throws into the catch below.
                                        int startTimeMin = (Integer.parseInt(offerSelected.startTime.split(":")[0]) * 60) + (Integer.parseInt(offerSelected.startTime.split(":")[1]));
                                        int endTimeMin = (Integer.parseInt(offerSelected.endTime.split(":")[0]) * 60) + (Integer.parseInt(offerSelected.endTime.split(":")[1]));
                                        Log.e("startTimeMin", "==" + startTimeMin);
                                        Log.e("endTimeMin", "==" + endTimeMin);

                                        // check time validation
                                        if (startTimeMin < endTimeMin) {
                                            // Same-day window with both ends inclusive: start 600
                                            // and end 870 accept a current time of 735 and reject
                                            // 900.
                                            if (currentTimeMin >= startTimeMin && currentTimeMin <= endTimeMin) {
                                                Log.e("in time", "== case 1");
                                                satisfyTime = true;
                                            } else {
                                                satisfyTime = false;
                                            }
                                        } else if (currentTimeMin >= startTimeMin && currentTimeMin < 1440 || currentTimeMin >= 0 && currentTimeMin <= endTimeMin) {
                                            Log.e("in time", "== case 2");
                                            satisfyTime = true;
                                        } else {
                                            satisfyTime = false;
                                        }

                                        // check day validation
                                        Log.e("offerSelected.daysAL", "=" + offerSelected.daysAL);
                                        // The weekday passes only when daysAL holds the exact
                                        // Calendar value for today; the int is boxed to Integer,
                                        // so contains compares values rather than indexes.
                                        if (offerSelected.daysAL.contains(dayOfWeek)) {
                                            Log.e("day check true", "==");
                                            satisfyDay = true;
                                        } else {
                                            Log.e("day check true", "==");
                                            satisfyDay = false;
                                        }
                                    } catch (Exception e) {
                                        // If parsing the times or reading daysAL throws, both time
                                        // and day are treated as satisfied, so only the points
                                        // check can still block the redeem before the distance
                                        // step.
                                        e.printStackTrace();
                                        satisfyTime = true;
                                        satisfyDay = true;
                                    }


                                    // check points validation
                                    boolean satisfyPoints = false;
                                    // Points pass when the user's points at this brand are at
                                    // least the offer's minimum; equal counts pass, for example 50
                                    // against a minimum of 50.
                                    if (offerSelected.brandPoints >= offerSelected.minPoints) {
                                        satisfyPoints = true;
                                    } else {
                                        satisfyPoints = false;
                                    }

                                    // All three checks must pass before the distance task starts;
                                    // that task owns the loading dialog and the final outcome.
                                    if (satisfyTime && satisfyDay && satisfyPoints) {
                                        Log.e("HomeActivity.screenOpen", "=" + HomeActivity.screenOpen);
                                        new CheckUserDistanceAsync(offerSelected, offerSelected.locationId).execute();
                                    } else {
                                        // When several checks fail, one message is shown, chosen
                                        // in this order: points, then day, then time.
                                        if (!satisfyPoints) {
                                            ApiCalls.dialogPopup(getActivity(), "This offer can only be redeemed with minimum of "+offerSelected.minPoints+" points.");
                                        }
                                        else if (!satisfyDay) {
                                            ApiCalls.dialogPopup(getActivity(), "This offer is available on "+offerSelected.offerDayStr+".");
                                        }
                                        else if (!satisfyTime) {
                                            ApiCalls.dialogPopup(getActivity(), "This offer can be redeemed only between "+ DateOperations.timeAMPM(offerSelected.startTime)+" - "+DateOperations.timeAMPM(offerSelected.endTime)+".");
                                        }
                                    }
                                }
                            }

                            // Logged only for non-expired taps that got past the guard, whereas
                            // the event at the end of the handler is logged for every redeem tap.
                            FlurryAgent.logEvent("Location redeem pressed");

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.singleOpen = false;
                                }
                            }, 300);
                        }
                    }
                    else{
                        ApiCalls.dialogPopup(getActivity(), "Offer expired. Please refresh offers.");
                    }

                    FlurryAgent.logEvent("Offer pocket Redeem pressed");
                }
            });



            // Stores a reduced Offer and the brand name in LocationFragment's static fields before
            // calling HomeActivity.facebookShareClick. Image, description and posting date are
            // passed as empty strings, and the location list holds only this offer's location.
            holder.shareToFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!HomeActivity.singleOpen) {
                        HomeActivity.singleOpen = true;
                        holder = (ViewHolderOfferPocket) view.getTag();
                        PocketOffer pocketOffer = Data.profileData.pocketOffersAL.get(holder.idPos);
                        ArrayList<String> arr = new ArrayList<String>();
                        arr.add(pocketOffer.locationId);
                        LocationFragment.offerSelectedForPost =
                                new Offer(pocketOffer.offerId, pocketOffer.offerTitle, "", "",
                                        "", pocketOffer.expireDate,
                                        pocketOffer.startTime, pocketOffer.endTime, 1, 0, 0, pocketOffer.daysAL, arr);
                        LocationFragment.shareBrandName = pocketOffer.brandName;
                        HomeActivity.facebookShareClick(getActivity());

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HomeActivity.singleOpen = false;
                            }
                        }, 300);
                        FlurryAgent.logEvent("Offer Pocket Share to Facebook pressed");
                    }
                }
            });

            return convertView;
        }


    }

    // places the row menu in its shown position once the animation ends
    class ShowAnimationListener implements Animation.AnimationListener {
        ViewHolderOfferPocket holder;
        public ShowAnimationListener(ViewHolderOfferPocket holder){
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            holder.listMenuRl.clearAnimation();
            // Shown state: width 720 and height 186, scaled by ASSL.Xscale and ASSL.Yscale, with a
            // scaled left margin of 500. These are applied after clearAnimation so the fixed
            // position replaces the animated one.
            RelativeLayout.LayoutParams layoutParamsMenu = new RelativeLayout.LayoutParams((int) (720 * ASSL.Xscale()), (int) (186 * ASSL.Yscale()));
            layoutParamsMenu.setMargins((int) (500 * ASSL.Xscale()), 0, 0, 0);
            holder.listMenuRl.setLayoutParams(layoutParamsMenu);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }


    /**
     * Counterpart of ShowAnimationListener: at animation end it sets the same scaled 720 by 186
     * size but a scaled left margin of 721, the position used for the hidden state.
     */
    class HideAnimationListener implements Animation.AnimationListener {
        ViewHolderOfferPocket holder;
        public HideAnimationListener(ViewHolderOfferPocket holder){
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            holder.listMenuRl.clearAnimation();
            RelativeLayout.LayoutParams layoutParamsMenu = new RelativeLayout.LayoutParams((int) (720 * ASSL.Xscale()), (int) (186 * ASSL.Yscale()));
            layoutParamsMenu.setMargins((int) (721 * ASSL.Xscale()), 0, 0, 0);
            holder.listMenuRl.setLayoutParams(layoutParamsMenu);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }



    /**
     * Row view references for one recycled list item; idPos is the pocketOffersAL index bound most
     * recently, used by click handlers to find their offer.
     */
    class ViewHolderOfferPocket {
        ImageView offerImage;
        TextView brandName, offerTitle;
        RelativeLayout relative;
        RelativeLayout terms, offerPocket, mainLay, redeem, shareToFacebook, listMenuRl;
        int idPos;
    }


    /**
     * Decides on a background thread whether the device is within range of one pocket offer, then
     * reacts on the main thread. It shows its own loading dialog in onPreExecute and dismisses it
     * in onPostExecute, which maps the result string to a redeem hand-off or a popup.
     */
    class CheckUserDistanceAsync extends AsyncTask<String, Integer, String> {
        PocketOffer offerTo;
        String locationId;

        public CheckUserDistanceAsync(PocketOffer offerTo, String locationId) {
            this.offerTo = offerTo;
            this.locationId = locationId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces any dialog already showing so only this task's loader remains up.
            if (Data.isDialogShowing())
                Data.dismissLoadingDialog();
            Data.showLoadingDialog(getActivity(), "Loading...");
        }

        /**
         * Returns "near" or "notnear" from the distance test, or "error" when anything throws,
         * including an interrupted sleep.
         */
        @Override
        protected String doInBackground(String... params) {
            String str = "";

            try {
                Log.e("location_id", "=" + locationId);

                // With no fetcher yet, one is made and the thread waits one second before reading
                // coordinates from it.
                if(Data.gps == null){Data.gps = new LocationFetcher((LocationUpdate)getActivity(), 1000, 1); Thread.sleep(1000);}

                if (Data.gps != null) {
                    Data.latitude = Data.gps.getLatitude();
                    Data.longitude = Data.gps.getLongitude();
                }

                // Both coordinates at 0 are taken as no fix: the fetcher is destroyed, replaced,
                // and read again after a four-second wait, so this path keeps the loader up for at
                // least four seconds. If the second read is still 0,0, the distance is measured
                // from that point.
                if (Data.latitude == 0 && Data.longitude == 0) {
                    if (Data.gps != null) {
                        Data.gps.destroy();
                    }
                    Data.gps = null;

                    Data.gps = new LocationFetcher((LocationUpdate)getActivity(), 1000, 1); Thread.sleep(4000);

                    if (Data.gps != null) {
                        Data.latitude = Data.gps.getLatitude();
                        Data.longitude = Data.gps.getLongitude();
                    }
                }

                LatLng currentLatLng = new LatLng(Data.latitude, Data.longitude);
                boolean near = false;

                Log.e("Data.latitude", "=" + Data.latitude);
                Log.e("Data.longitude", "=" + Data.longitude);
                Log.e("offerTo.latitude", "=" + offerTo.latitude);
                Log.e("offerTo.longitude", "=" + offerTo.longitude);

                Log.e("Distance ", "==" + distanceinmeter(currentLatLng, new LatLng(offerTo.latitude, offerTo.longitude)));

                // The redeem radius is 3000 metres, as on the outlet screen.
                if (distanceinmeter(currentLatLng, new LatLng(offerTo.latitude, offerTo.longitude)) <= 3000) {
                    near = true;
                }
                if (near) {
                    str = "near";
                } else {
                    str = "notnear";
                }
            } catch (Exception e) {
                Log.e("e", "==" + e.toString());
                e.printStackTrace();
                str = "error";
            }
            return str;
        }

        /**
         * Runs on the main thread after doInBackground; the loader is dismissed before any popup
         * is shown.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("result", "=" + result);
            Data.dismissLoadingDialog();
            // Out of range: the popup's OK only closes it, because whichCase is "notnear".
            if ("notnear".equalsIgnoreCase(result)) {
                outOfRangePopup("Alert!", "Offer can be redeemed only at " + offerTo.brandName + ".", "notnear");
            }
            else if ("near".equalsIgnoreCase(result)) {
                // In range: the full offer, including image, description, posting date and minimum
                // points, is stored in LocationFragment's static fields before
                // HomeActivity.verifyRedeemAPI is called with the brand, location and offer ids.
                ArrayList<String> locAr = new ArrayList<String>();
                locAr.add(offerTo.locationId);
                LocationFragment.offerSelectedForPost =
                        new Offer(offerTo.offerId, offerTo.offerTitle, offerTo.brandImage, offerTo.offerDesc,
                                offerTo.postedOn, offerTo.expireDate,
                                offerTo.startTime, offerTo.endTime, 1, offerTo.minPoints, 0, offerTo.daysAL, locAr);
                LocationFragment.shareBrandName = offerTo.brandName;

                HomeActivity.verifyRedeemAPI(getActivity(), offerTo.brandId, offerTo.locationId, offerTo.offerId, offerTo.offerTitle, LocationFragment.shareBrandName);
            }
            else if ("locationerror".equalsIgnoreCase(result)) {
                // For "locationerror" the popup's OK opens location settings, and the shared
                // fetcher is destroyed and set to null so the next redeem tap or row bind creates
                // a new one.
                outOfRangePopup("Alert!", "This application requires Location Services to work. Please activate from the Settings.", "locationerror");
                if(Data.gps!=null){Data.gps.destroy();} Data.gps = null;
            }
            else {
                // Any other result, including "error", gets a generic popup whose OK only closes
                // it.
                outOfRangePopup("Alert!", "Some internal error occured. Try again later.", "error");
            }
        }
    }


}
